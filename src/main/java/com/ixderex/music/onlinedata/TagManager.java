/*
 * Lazily created singleton that declares the TagListener callbacks for tag lists, tag music lists
 * and category tag lists; the constructor ignores its Context and holds no state.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;
import android.support.annotation.Keep;

import com.ixderex.music.model.CategoryTagList;
import com.ixderex.music.model.MusicList;
import com.ixderex.music.model.TagList;

@Keep
public class TagManager {
	
	private static volatile TagManager instance = null;
	
	@Keep
	public interface TagListener {
		// 标签列表
		public void onGetTagList(TagList tagList);
		
		// 标签音乐情况
		public void onGetTagMusicList(MusicList musicList);
		
		// 分类下的标签列表
		public void onGetCategoryTagList(CategoryTagList categoryTagList);
	}
	
	/**
	 * Same double-checked creation as SearchManager.getInstance.
	 */
	protected static TagManager getInstance(Context context) {
		if (null != instance) {
			return instance;
		}
		
		synchronized (TagManager.class) {
			if (null == instance) {
				instance = new TagManager(context);
			}
		}
		
		return instance;
	}
	
	protected TagManager(Context context) {
	}
}
