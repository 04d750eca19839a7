/*
 * Holds one timed lyric line; compareTo orders lines by time ascending, so sorting puts them in
 * playback order.
 */
package com.melnetor.music.utils;

public class LrcInfo implements Comparable<LrcInfo>{
	public int time;
	public String title;
	public String[] titleArr;
	
	public LrcInfo(int time,String title)
	{
		this.time = time;
		this.title = title;
	}
	
	@Override
	public int compareTo(LrcInfo another) {
		return time<another.time?-1:(time==another.time?0:1);
	}

}
