/*
 * Serializable query contract exposing an index collection and a match-options flag.
 */
package com.gallenia.soss.client.da;

import com.gallenia.soss.client.IndexCollection;

import java.io.Serializable;

public interface Query  extends Serializable
{
    IndexCollection getIndexCollection();
	
	boolean getMatchOptions();
}
