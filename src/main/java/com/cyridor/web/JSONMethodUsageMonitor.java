/*
 * Counts requests, successes, failures and byte totals per method name in a concurrent map.
 * getMethod creates each entry lazily, locking the map and checking again so that concurrent first
 * calls share one MethodUsage. Each mark method then locks that entry, so its byte total and its
 * counter change together.
 */
package com.cyridor.web;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JSONMethodUsageMonitor
{
	public Map<String, MethodUsage> methods = new ConcurrentHashMap<String,JSONMethodUsageMonitor.MethodUsage>();
	
	public static class MethodUsage
	{
		public int 	fail;
		public int 	success;
		public int 	requests;
		
		public long sent_bytes;
		public long received_bytes;
	}

	public MethodUsage getMethod( String method )
	{
		MethodUsage stats = methods.get(method);
		
		if (null==stats)
		{
			synchronized (methods)
			{
				// A second lookup under the lock catches an entry another thread put after the
				// first miss; without it both threads would put, and one thread's counts would go
				// to an object that was replaced.
				stats = methods.get(method);
				if (null==stats)
				{
					stats = new MethodUsage();
					methods.put(method,stats);
				}
			}
		}
		
		return stats;
	}
	
	public void markFailure ( String method, long bytes )
	{
		MethodUsage stats = getMethod(method);
		synchronized (stats)
		{
			stats.received_bytes += bytes;
			stats.fail ++;
		}
	}
	
	public void markSend    ( String method, long bytes )
	{
		MethodUsage stats = getMethod(method);
		synchronized (stats)
		{
			stats.sent_bytes += bytes;
			stats.requests ++;
		}
	}
	
	public void markSuccess ( String method, long bytes )
	{
		MethodUsage stats = getMethod(method);
		synchronized (stats)
		{
			stats.received_bytes += bytes;
			stats.success ++;
		}
	}
	
}
