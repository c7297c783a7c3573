package se.dradedex.explorer;

class TemporaryFileNameEditor extends MileNixObject.LabelEditor { TemporaryFileNameEditor(MileNixObject jao){super(jao);} void refresh(){} void setEditing(boolean b){} boolean isEditing(){return false;} void setSelected(boolean s){} }
