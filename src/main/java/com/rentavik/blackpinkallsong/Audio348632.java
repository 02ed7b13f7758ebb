package com.rentavik.blackpinkallsong;

/** Owner of the Audio348632 track-info helpers: inherits every member they use from Audio348610. */
public class Audio348632 extends Audio348610 {
}
