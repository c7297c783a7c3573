package se.dradedex.explorer;

class TitleEditor extends MileNixObject.LabelEditor { TitleEditor(MileNixObject jao){super(jao);} void refresh(){} void setEditing(boolean b){} boolean isEditing(){return false;} void setSelected(boolean s){} }
