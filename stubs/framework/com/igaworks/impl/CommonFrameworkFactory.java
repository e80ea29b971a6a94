/*
 * Stand-in for the common framework of the maker's other SDK, which can't be had here: it hands
 * out the one framework instance.
 */
package com.igaworks.impl;

public class CommonFrameworkFactory {

	private static final CommonFrameworkImpl framework = new CommonFrameworkImpl();

	public static CommonFrameworkImpl getCommonFramework() {
		return framework;
	}
}
