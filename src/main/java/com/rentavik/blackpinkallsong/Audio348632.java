package com.rentavik.blackpinkallsong;

/** Owner of Audio348632$16..$19: inherits every member they use from Audio348610. */
public class Audio348632 extends Audio348610 {
}
