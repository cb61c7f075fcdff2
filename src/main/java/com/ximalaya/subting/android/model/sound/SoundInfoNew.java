/*
 * Holds one track's summary with counts, album link and favorite and relay flags; equals and
 * hashCode both rest on id alone.
 */
package com.ximalaya.subting.android.model.sound;

import com.ximalaya.subting.android.model.BaseModel;

public class SoundInfoNew extends BaseModel {
	public long id;
	public String title;
	public long uid;
	public String playPath32;
	public String playPath64;
	public String coverSmall;
	public String coverLarge;
	public String coverWebSmall;
	public float duration;
	public long createdAt;
	public int playsCounts;
	public int commentsCounts;
	public int favoritesCounts;
	public int sharesCounts;
	public String nickname;
	public String albumTitle;
	public long albumId;
    public String albumCoverPath;
	public boolean isRelay;
	public boolean isFavorite;
	public int userSource;
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so a subclass instance never equals a SoundInfoNew even
		// with the same id.
		if (getClass() != obj.getClass())
			return false;
		SoundInfoNew other = (SoundInfoNew) obj;
		if (id != other.id)
			return false;
		return true;
	}
}
