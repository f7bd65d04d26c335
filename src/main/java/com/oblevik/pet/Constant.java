package com.oblevik.pet;

public class Constant {

    /** The app's identity at Qupai (authorization space and upload tasks). */
    public static final String PET_UUID = "4f6b2c1e-8d3a-4e57-9b20-6a1c5d7e9f03";
}
