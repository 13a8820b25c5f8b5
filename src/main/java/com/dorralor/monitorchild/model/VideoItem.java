package com.dorralor.monitorchild.model;

/**
 * One entry of a group's videos JSON.
 */
public class VideoItem {

    public String path;

    public String name;

    public String description;
}
