/*
 * Fixed row indexes for two groups of monitor rows; each constant returns its index through
 * value().
 */
package com.dalvivik.mobileconnect.ui;

public interface MonitorRows
{
	enum GeneralRows
	{	
		Configuration(0),Server(1),Proxy(2),Status(3);

        private final int value;
        
        GeneralRows( int value ) {  this.value = value; }
        
        public int value() {return value;}
	}
	
	enum SessionRows
	{	
		LoginGroup(0),Community(1),Zone(2),Pda(3),Redirection(4),Transport(5),Compression(6);

        private final int value;
        
        SessionRows( int value ) {  this.value = value; }
        
        public int value() {return value;}
	}
}
