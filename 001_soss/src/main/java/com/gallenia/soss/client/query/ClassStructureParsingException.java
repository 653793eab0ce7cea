package com.gallenia.soss.client.query;

import java.lang.reflect.Method;

/**
 * This exception is raised during class structure parsing.
 * 
 */
public class ClassStructureParsingException extends Exception 
{
	/**
	 * The message appends the declaring class and method name to s.
	 */
	ClassStructureParsingException(String s, Method m)
	{
		super(s+" Class="+m.getDeclaringClass().getName()+"; Method="+m.getName());
	}
	ClassStructureParsingException(String s, Class c)
	{
		super(s+" Class="+c.getName());
	}	
}
