package se.dradedex.explorer;

class FileNameEditor extends MileNixObject.LabelEditor { FileNameEditor(MileNixObject jao){super(jao);} void refresh(){} void setEditing(boolean b){} boolean isEditing(){return false;} void setSelected(boolean s){} }
