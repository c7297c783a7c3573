package se.dradedex.explorer;

class KeywordsEditor extends MileNixObject.LabelEditor { KeywordsEditor(MileNixObject jao){super(jao);} void refresh(){} void setEditing(boolean b){} boolean isEditing(){return false;} void setSelected(boolean s){} }
