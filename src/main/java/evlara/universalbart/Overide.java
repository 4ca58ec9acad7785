package evlara.universalbart;

public @interface Overide {}
