package se.dradedex.explorer;

class CaptionEditor extends MileNixObject.LabelEditor { CaptionEditor(MileNixObject jao){super(jao);} void refresh(){} void setEditing(boolean b){} boolean isEditing(){return false;} void setSelected(boolean s){} }
