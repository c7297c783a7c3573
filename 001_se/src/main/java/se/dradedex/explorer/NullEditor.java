package se.dradedex.explorer;

class NullEditor extends MileNixObject.LabelEditor { NullEditor(MileNixObject jao){super(jao);} void refresh(){} void setEditing(boolean b){} boolean isEditing(){return false;} void setSelected(boolean s){} }
