/*
 * Holds the albums and the radios loaded by the category screen, so that a tap can look up the
 * item by position.
 */
package com.melnetor.music.ui;

import com.xiami.music.model.RadioInfo;
import com.xiami.sdk.entities.OnlineAlbum;

import java.io.Serializable;
import java.util.List;

/**
 * @Description: 接口解析
 */
public class CategoryVO implements Serializable {
	public  List<OnlineAlbum> albums;//推荐专辑
	public  List<RadioInfo> infos_constellation;//电台
}
