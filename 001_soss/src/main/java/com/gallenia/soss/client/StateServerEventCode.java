package com.gallenia.soss.client;

/**
 * Event types the Client API responds to.
 */
public enum StateServerEventCode {
	
	  /**
	   * value() gives these explicit numbers, which start at 1, unlike ordinal(): ObjectTimeout
	   * has ordinal 0 but value 1.
	   */
	  ObjectTimeout(1),
	  LowMemory(2),
	  Dependency(3),
	  Invoke(4),
	  Merge(5),
	  RefreshAhead(6),
	  WriteBehind(7),
	  EraseBehind(8);
	  
	  private int _value;
	  
	  StateServerEventCode(int value)
	  {
		  _value = value;
	  }
	  
	  /**
	   * Returns the internal value of the event.
	   */
	  public int value()
	  {
		  return _value;
	  }
}
