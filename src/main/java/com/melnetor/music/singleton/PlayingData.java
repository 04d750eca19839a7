/*
 * Holds the app-wide playback state in one lazily created instance: playlists stored by key, the
 * chosen list, the play position, a shuffled index order and the play mode. classifyLocalMusic
 * fills playHashMapList with the scanned songs. alterPlayList then picks one entry as playList,
 * builds a new shuffle order and saves them to the "PlayInfo" preferences on a background thread.
 * If alterPlayList runs for a key the map lacks, playList and playShuffleList both become null.
 * The position getters check the stored indices against the current lists, and SavePlayProgress
 * writes progress to the same preferences. parseMp3Info and simpleParse build Mp3Info entries from
 * files.
 */
package com.melnetor.music.singleton;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.melnetor.music.activity.CustomApplication;
import com.melnetor.music.utils.CjkUtil;
import com.melnetor.music.utils.ConstantUtil;
import com.melnetor.music.utils.Mp3Info;
import com.melnetor.music.utils.PinYinUtil;
import com.melnetor.music.utils.PinyinComparator;
import com.xiami.sdk.entities.BaseSong;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

/**
 * 播放音乐的数据定义
 */
public class PlayingData  {
	public static final String TAG = "melnetor PlayingData";
	/**
	 * 本地音乐播放列表的key
	 */
	public static final String LOCAL_LIST = "LOCAL_LIST";
	/**
	 * 发现音乐播放列表的key
	 */
	public static final String VOICE_LIST = "VOICE_LIST";
	/**
	 * 直播音乐播放列表的key
	 */
	public static final String LIVE_LIST = "LIVE_LIST";
	/**
	 * Control codes for resume, pause, previous, next and long seek back or forward, valued 1 to
	 * 6.
	 */
	public static final int RESUME = 0x01;
    public static final int PAUSE =  0x02;
    public static final int PREVIOUS =0x03;
    public static final int NEXT =   0x04;
    public static final int LONG_BACK =0x05;
    public static final int LONG_FORWORD = 0x06;
    /**
     * Play mode values held in playMode. They reuse the numbers 1 to 3 of the control codes above,
     * so a field must hold values from one set only.
     */
    public static final int SHUFFLE  = 3;
    public static final int LIST_CYCLE =1;
    public static final int SINGLE_CYCLE=2;
    private boolean isFirstVoice;
    private Object mPlayListLock = new Object();
    public boolean getPlaying()
    {
    	return isPlaying;
    }
   
	public void setPlaying(boolean playing)
	{
	    this.isPlaying = playing;
	}
	private boolean isPlaying = false;
	public int playMode = LIST_CYCLE;
	private int playPosition = 0;
    /**
     * Index into playShuffleList, or -1 after getPlayShufflePosition has found playList empty.
     */
    public int playShufflePosition = 0;
	public List<BaseSong> playList = new ArrayList<BaseSong>();
    public List<Integer> playShuffleList = new ArrayList<Integer>();
    /**
     * Keyed by LOCAL_LIST and, after classifyLocalMusic, by the folder path of each local song.
     */
    public HashMap<String,List<BaseSong>> playHashMapList = new HashMap<String, List<BaseSong>>();
    /**
     * Key into playHashMapList for the list that playList was last taken from.
     */
    public String currentList = LOCAL_LIST;
    public String playingSongPath = "";
    public boolean needRecoveryProgress = true;
    
    private PlayingData()
    {
    	
    }
   
    public boolean isFirstVoice() {
		return isFirstVoice;
	}

	public void setFirstVoice(boolean isFirstVoice) {
		this.isFirstVoice = isFirstVoice;
	}



	/**
	 * volatile lets a thread that skips the lock in getInstance see a fully constructed instance.
	 * The second null check inside the lock stops two racing threads from each creating one.
	 */
	private static volatile PlayingData instance = null;  
    
    public static PlayingData getInstance() {  
        if (instance == null) {  
            synchronized (PlayingData.class) {  
                if (instance == null) {  
                    instance = new PlayingData();  
                }  
            }  
        }
        return instance;  
    }
    
    /**
     * Afterwards playList is null until alterPlayList assigns it again, and getPlayPosition
     * reports -1 for that state. A list that playHashMapList holds keeps its songs.
     */
    public void clear()
    {
    	if(playList != null)
    	{
    		if (!playHashMapList.containsValue(playList))
    			playList.clear();
    		playList = null;
    	}
    }
    
    
    //移除本地列表中已不存在的文件
    public void refreshLocalList()
    {
        // Works on the LOCAL_LIST entry in place, so playList sees the removals when it points at
        // that same list. Only Mp3Info entries are checked; other song types stay.
        List<BaseSong> songs = playHashMapList.get(PlayingData.LOCAL_LIST);
        Iterator<BaseSong> iter = songs.iterator();
        while (iter.hasNext())
        {
            BaseSong baseSong = iter.next();
            if (baseSong instanceof Mp3Info)
            {
                File file = new File(((Mp3Info) baseSong).path);
                try
                {
                    // A path that does not exist as written is tried once more in URL-decoded
                    // form. A decoding failure is printed, and the undecoded file decides the
                    // result.
                    if (!file.exists())
                    {
                        file = new File(URLDecoder.decode(((Mp3Info) baseSong).path, "utf-8"));
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                if (!file.exists())
                {
                    iter.remove();
                }
            }
        }
    }

    //当前的播放位置，超出播放列表范围时返回0
    public int getPlayPosition()
    {
        // With playList = [a, b, c] and playPosition 5, this returns 0 and leaves the stored
        // playPosition at 5. Null or empty gives -1.
        if (playList == null || playList.size() == 0)
        {
            //播放列表为空
            return -1;
        }
        if(playPosition>playList.size()-1)
        {
           return 0;
        }
        return playPosition;
    }

    public void setPlayPosition(int initPlayPosition)
    {
        this.playPosition = initPlayPosition;
    }
    
    //得到随机播放的列表下标位置
    public int getPlayShufflePosition()
    {
    	// The shuffle order counts as stale when it is missing, empty or a different size from
    	// playList, or when the index is out of range or -1. For example, if playList grows from 4
    	// to 5 songs, a new 5-entry order is built and the index restarts at 0. The getter
    	// therefore changes state.
    	if (playShuffleList == null || playShuffleList.size() == 0||playShufflePosition>playShuffleList.size()-1||playShufflePosition ==-1||playList == null||playList.size()!=playShuffleList.size())
        {
    		if(playList!=null&&playList.size()>0)
    		{
    		   playShuffleList = generateShuffleList(playList);
               playShufflePosition = 0;
    		}
    		else
    		{
             //播放列表为空
             playShufflePosition =-1;
    		}
        }
        return playShufflePosition;
    }
    
    //设置真正的播放源队列
    public synchronized void alterPlayList(String currentList)
    {
    	this.currentList = currentList;
    	// HashMap.get yields null for a key that classifyLocalMusic never stored.
    	// generateShuffleList then returns null as well.
    	playList = playHashMapList.get(this.currentList); 
        playShuffleList = generateShuffleList(playList);
        new Thread(new Runnable() {
			@Override
			public void run() {
				// The thread reads currentList and both lists from the singleton when it runs, not
				// when alterPlayList was called. apply() writes to disk asynchronously.
				SharedPreferences sp = CustomApplication.globalContext
						.getSharedPreferences("PlayInfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = sp.edit();
				edit.putString("currentList", PlayingData.getInstance().currentList);
				String strPlayList = ConstantUtil
						.playlist2string((ArrayList<BaseSong>) PlayingData
								.getInstance().playList);
				edit.putString("playList", strPlayList);
				String strShufflePlayList = ConstantUtil
						.playshufflelist2string((ArrayList<Integer>) PlayingData
								.getInstance().playShuffleList);
				edit.putString("playShuffleList", strShufflePlayList);
				edit.apply();
			}
		}).start();
    }
    
    //生成播放队列号码列表
    public List<Integer> generateShuffleList(List<BaseSong> orderList)
    {
    	List<Integer> shuffleList = null;
    	// Null or empty input gives null, not an empty list. For 3 songs, [0, 1, 2] is built and
    	// then permuted, for example to [2, 0, 1].
    	if(orderList == null||orderList.size()==0)
    	{
            return null;
    	}
    	int len = orderList.size();
    	shuffleList = new ArrayList<Integer>();
    	for (int i = 0; i < len; i++)
        {
            shuffleList.add(i);
        }
        Collections.shuffle(shuffleList);  
        return shuffleList;
    }
    
    public synchronized void classifyLocalMusic(ArrayList<BaseSong> localSongs)
    {

    	//分类存储
    	HashMap<String,ArrayList<BaseSong>> newClassifyList = new HashMap<String, ArrayList<BaseSong>>();
    	// LOCAL_LIST maps to the caller's list object itself. Songs that are not Mp3Info are
    	// removed from that list through the iterator, so the caller's list loses them too.
    	newClassifyList.put(LOCAL_LIST, localSongs);
        Iterator<BaseSong> iterList = localSongs.iterator();
        while(iterList.hasNext())
        {
        	BaseSong baseSong = iterList.next();
        	if(baseSong instanceof Mp3Info)
        	{
        		Mp3Info mp3Info = (Mp3Info) baseSong;
        		// The key is the path up to the last '/'. For example, "/sdcard/Music/a.mp3" is
        		// filed under "/sdcard/Music". The same song object is in both the LOCAL_LIST and
        		// folder lists.
        		int index = mp3Info.path.lastIndexOf('/');
        		String folderPath = mp3Info.path.substring(0,index);
        		if(newClassifyList.containsKey(folderPath))
        		{
        			newClassifyList.get(folderPath).add(mp3Info);
        		}
        		else
        		{
        			ArrayList<BaseSong> folderList = new ArrayList<BaseSong>();
        			 folderList.add(mp3Info);
        			 newClassifyList.put(folderPath, folderList);
        		}
        	}
        	else
        	{
        		iterList.remove();
        	}
        }
    	//文件夹内排序
    	Iterator<Map.Entry<String, ArrayList<BaseSong>>> iterHash = newClassifyList.entrySet().iterator();
    	while (iterHash.hasNext())
    	{
    		Map.Entry<String, ArrayList<BaseSong>> entry = iterHash.next();
    		List<BaseSong> val = entry.getValue();
    		// Every list is sorted with PinyinComparator, the full LOCAL_LIST included, after the
    		// loop has finished using the iterator.
    		Collections.sort(val, new PinyinComparator());
    	}
    	// The existing map object is cleared and refilled rather than replaced, so references to
    	// playHashMapList stay valid. playList keeps pointing at the old list until alterPlayList
    	// runs again.
    	getInstance().playHashMapList.clear();
    	getInstance().playHashMapList.putAll(newClassifyList);
    }
   
    //保存播放进度,如果是本地歌曲则保存本地播放进度，如果是文件夹歌曲则需要保存文件夹歌曲
    public synchronized void SavePlayProgress(final String songPath,final int playElapse)
    {
    	SharedPreferences sp = CustomApplication.globalContext.getSharedPreferences("PlayInfo",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        //如果是本地音乐就单独保存一个
        if(getInstance().currentList.equals(PlayingData.LOCAL_LIST))
        {
        	// For the local list, one shared progress value is kept, whatever the song.
        	edit.putInt("playProgress", playElapse);
        }
        else
        {
        	//把当前点播的文件夹下之前播放的歌曲记录删除
        	String oldSongPath = sp.getString(getInstance().currentList, null);
        	if(!TextUtils.isEmpty(oldSongPath))
        	{
        		edit.remove(oldSongPath);
        	}
        	//保存这个文件夹的歌曲信息
        	edit.putString(getInstance().currentList, songPath);
        	edit.putInt(songPath, playElapse);
        }
        edit.apply();
    }
    
    public Mp3Info parseMp3Info(File f) throws Exception 
	{ 
		// These defaults survive when reading the file or its tags throws, so a file that cannot
		// be read still yields an entry.
		int id = 0;
        long duration = 0;
        String album = "";
        String title = "";
        String artist = "";
        // 读取失败的文件（如非mp3文件）仍然创建mp3格式对象
		try{
			// 创建音频对象
			AudioFile mp3 = AudioFileIO.read(f);
			// 读取mp3文件头信息
			AudioHeader header = mp3.getAudioHeader();
			// 读取mp3文件标签信息
			Tag tag = mp3.getTag();
			// 读取mp3时长(S)
			duration = header.getTrackLength();
			title = tag.getFirst(FieldKey.TITLE);
			artist = tag.getFirst(FieldKey.ARTIST);
			album = tag.getFirst(FieldKey.ALBUM);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
        
        // With no title tag, the name loses its extension (unless the dot is the first character)
        // and is split on "-". For "Artist-Song.mp3" this gives artist "Artist" and title "Song".
        // For "A-B-C" it gives artist "A" and title "C". With no dash, the whole name is the
        // title.
        if(TextUtils.isEmpty(title))
        {
        	String fileName =  f.getName();
        	
        	int off=fileName.lastIndexOf("."); 
        	if(off>0){ 
        		 fileName=fileName.substring(0,off); 
        	}
        	
        	String[] split = fileName.split("-");
        	int len = split.length;
        	if(len > 1)
        	{
        		title = split[len-1];
        		artist = split[0];
        	}
        	else
        	{
        		title = fileName;
        	}
        }

        // Text that CjkUtil does not accept as UTF-8 is decoded again by parseString. Title,
        // artist and album are each checked on their own.
        if (!CjkUtil.isUtf8(title.getBytes("utf-8")))
        {
        	title = parseString(title);
        }
        if (!CjkUtil.isUtf8(artist.getBytes("utf-8")))
        {
        	artist = parseString(artist);
        }
        if (!CjkUtil.isUtf8(album.getBytes("utf-8")))
        {
        	album = parseString(album);
        }
		
		int albumid = 0;
		String displayname = title;
		
        String path = f.getAbsolutePath();
        long size = f.length();
        String albumuri = getCover(path);
        String sortLetter = PinYinUtil.getHeadChar(title);
        // Anything other than one uppercase letter from A to Z, such as a digit head character, is
        // grouped under "#".
        if(!sortLetter.matches("[A-Z]"))
        {
        	sortLetter = "#";
        }
        return new Mp3Info(sortLetter,id,albumid,album,displayname,title,artist,path,duration,size,albumuri);
	}

	public static String parseString(String str) 
	{
		try{
	        // The characters are turned back into single bytes with ISO-8859-1, and those bytes
	        // are decoded as GBK. If a charset is unsupported, the input comes back unchanged.
	        byte[] bs = str.getBytes("iso-8859-1");
	        str = new String(bs,"GBK");
		}catch(UnsupportedEncodingException e)
		{

		}
		return str;
	}
    
  
    /**
     * Reads no tags: the title is the file name without its extension, artist and album are empty
     * and duration is 0. Only the file's length is read from disk.
     */
    public Mp3Info simpleParse(final File f) throws Exception 
	{ 
        int id = 0;
        long duration = 0;
        String album = "";
        String title = f.getName();
    	int off=title.lastIndexOf("."); 
    	if(off>0){ 
    		title=title.substring(0,off); 
    	}
        String artist ="";
		int albumid = 0;
		String displayname = title;
		
        String path = f.getAbsolutePath();
        long size = f.length();
        String albumuri = getCover(path);
        String sortLetter = PinYinUtil.getHeadChar(title);
        if(!sortLetter.matches("[A-Z]"))
        {
        	sortLetter = "#";
        }
        return new Mp3Info(sortLetter,id,albumid,album,displayname,title,artist,path,duration,size,albumuri);
	}

	public static String getCover(String filepath){
		return String.format("content://com.melnetor.music.provider%s", filepath);
	}
}
