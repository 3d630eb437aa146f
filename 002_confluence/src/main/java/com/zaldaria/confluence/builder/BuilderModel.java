package com.zaldaria.confluence.builder;

public interface BuilderModel {
// this is a marker interface to find all the load/update objects from the model
}
