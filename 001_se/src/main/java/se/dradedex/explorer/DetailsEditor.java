package se.dradedex.explorer;

class DetailsEditor extends MileNixObject.LabelEditor { DetailsEditor(MileNixObject jao){super(jao);} void refresh(){} void setEditing(boolean b){} boolean isEditing(){return false;} void setSelected(boolean s){} }
