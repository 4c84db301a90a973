package com.belvedor.Model;

/**
 * Base of the models that are kept as JSON text.
 */
public abstract class BaseBean {

	public abstract String beanToString();

	public abstract BaseBean stringToBean(String jsonString);
}
