/*
 * A chat entry that stands for one social user: nickname, avatar URL, a subtitle, a relative "last
 * active" label and an online counter. `updateOnline` moves that counter and switches the
 * inherited `state` between 1 and 0. While `chatActive` is set, it also posts online and offline
 * system messages.
 */
package com.jalvedex.sdk;

import android.graphics.drawable.Drawable;

import com.jalvedex.social.PPYUser;

public final class SocialUser extends ChatEntry implements PPYUser {
   public int userID;
   public String nickname = "";
   public String subtitle;
   /**
    * Counts online signals: `updateOnline(true)` adds one and `updateOnline(false)` subtracts one.
    * At 0 or below the user is drawn grayscale.
    */
   public int onlineCount;
   /**
    * In seconds, as compared against the current time divided by 1000. Zero or less means unknown,
    * and then no time label is shown.
    */
   public long lastActiveTime = 0L;

   public SocialUser(int userID, String nickname) {
      this.userID = userID;
      this.nickname = nickname;
   }

   @Override
   public final Drawable getDefaultDrawable() {
      return ResourceLoader.drawable("avatar_default");
   }

   @Override
   public final String getImageUrl() {
      return AvatarImageView.composeImageUrl(this.userID);
   }

   @Override
   public final String getNickname() {
      return this.nickname;
   }

   @Override
   public final CharSequence getSubtitle() {
      return this.subtitle;
   }

   /**
    * Picks the coarsest unit below the next threshold. A gap under 1 s, which includes future
    * times, shows "currently", and under 60 s shows "moment". For a gap of 150 s, 150/60 gives 2
    * minutes. For 7200 s the label is 2 hours, and for 259200 s it is 3 days. From 30 days up it
    * counts 30-day months.
    */
   @Override
   public final String getTimeLabel() {
      if(this.lastActiveTime <= 0L) {
         return null;
      } else {
         long time = System.currentTimeMillis() / 1000L;
         long dur = time - this.lastActiveTime;
         if(dur < 1L) {
            return ResourceLoader.string("currently");
         } else if(dur < 60L) {
            return ResourceLoader.string("moment");
         } else {
            int count;
            if(dur < 3600L) {
               count = (int)dur / 60;
               return String.valueOf(count) + ' ' + ResourceLoader.string("minute") + (count == 1?"":Localizer.getString("plural")) + ' ' + ResourceLoader.string("ago");
            } else if(dur < 86400L) {
               count = (int)dur / 3600;
               return String.valueOf(count) + ' ' + ResourceLoader.string("hour") + (count == 1?"":Localizer.getString("plural")) + ' ' + ResourceLoader.string("ago");
            } else if(dur < 2592000L) {
               count = (int)dur / 3600 / 24;
               return String.valueOf(count) + ' ' + ResourceLoader.string("day") + (count == 1?"":"s") + ' ' + ResourceLoader.string("ago");
            } else {
               count = (int)dur / 3600 / 24 / 30;
               return String.valueOf(count) + ' ' + ResourceLoader.string("month") + (count == 1?"":Localizer.getString("plural")) + ' ' + ResourceLoader.string("ago");
            }
         }
      }
   }

   @Override
   public final String getTitle() {
      return this.nickname;
   }

   @Override
   public final int getUserID() {
      return this.userID;
   }

   @Override
   public final boolean isGrayScaled() {
      return this.onlineCount <= 0;
   }

   public final void setNickname(String nickname) {
      this.nickname = nickname;
   }

   public final void setUserID(int userID) {
      this.userID = userID;
   }

   /**
    * The online branch posts a message only on a change into state 1, so repeated online signals
    * add no duplicate lines.
    */
   public final void updateOnline(boolean inc) {
      if(inc) {
         ++this.onlineCount;
      } else {
         --this.onlineCount;
      }

      if(this.onlineCount > 0 && this.state != 1) {
         this.state = 1;
         if(this.chatActive) {
            this.addSystemMessage(this.nickname + " " + Localizer.getString("chat.msg.sys.online"));
         }
      }

      // Only an exact count of 0 marks the user offline; a count that goes negative leaves the
      // state unchanged, and a user already offline gets no second offline line.
      if(this.onlineCount == 0 && this.state != 0) {
         this.state = 0;
         if(this.chatActive) {
            this.addSystemMessage(this.nickname + " " + Localizer.getString("chat.msg.sys.offline"));
         }
      }

   }
}
