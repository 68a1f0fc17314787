/*
 * Plain stand-in for the push service SDK's Tag, which no registry here serves: a named tag.
 */
package com.igexin.sdk;

public class Tag {
    private String name = "";

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
