/*
 * A plain name and value pair; its fields are package-private and read directly by code in the
 * same package.
 */
package com.meldator.http;

/**
 * One name/value pair for PanClient.encodeParameters.
 */
public class PostParameter {
	String name;
	String value;

	public PostParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
