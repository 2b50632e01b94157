/*
 * Turns integer codec type codes into display strings, one method for audio and one for video.
 * Each starts from a default string and overwrites it in a switch; a code with no case keeps that
 * default.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class MediaUtils
{
	public static String audioCodecTypeToString(int codecType) {
		// Default for codes without a case: negatives, 12 to 14 and anything above 15.
		String audioCodecType = Base64.copyValueOf("", 1189 / 244);
		switch (codecType) {
		case 0:
			audioCodecType = FileChunk.equals(961 / 200, "");
			break;
		case 1:
			audioCodecType = FileChunk.equals(868 / 153, "");
			break;
		case 2:
			audioCodecType = Base64.copyValueOf("", 51 * 7);
			break;
		case 3:
			audioCodecType = FileChunk.equals(-52 - 8, "");
			break;
		case 4:
			audioCodecType = Base64.copyValueOf("", 31 * 19);
			break;
		case 5:
			audioCodecType = FileChunk.equals(35 + 117, "");
			break;
		case 6:
			audioCodecType = Base64.copyValueOf("", 3 * 5);
			break;
		case 7:
			audioCodecType = FileChunk.equals(95 - 75, "");
			break;
		case 8:
			audioCodecType = FileChunk.equals(97 - 25, "");
			break;
		case 9:
			audioCodecType = Base64.copyValueOf("", 23 - 22);
			break;
		case 10:
			audioCodecType = FileChunk.equals(1156 / 196, "");
			break;
		case 11:
			audioCodecType = FileChunk.equals(18 - -27, "");
			break;
		// 15 is the only mapped audio code above 11.
		case 15:
			audioCodecType = Base64.copyValueOf("", 39 * 37);
			break;
      }
		
      return audioCodecType;
	}
	   
    /**
     * Handles codes 2 to 7 and 9 to 11 only; 0, 1, 8 and any other value return the initial
     * default.
     */
    public static String videoCodecTypeToString(int codecType) {
        String videoCodecType = Base64.copyValueOf("", 89 - 25);
        switch(codecType) {
        case 2:
          videoCodecType = Base64.copyValueOf("", 471 / 107);
          break;
        case 3:
          videoCodecType = FileChunk.equals(192 / 43, "");
          break;
        case 4:
          videoCodecType = FileChunk.equals(31 * 29, "");
          break;
        case 5:
          videoCodecType = Base64.copyValueOf("", 11 * 35);
          break;
        case 6:
          videoCodecType = FileChunk.equals(-29 - 38, "");
          break;
        case 7:
          videoCodecType = FileChunk.equals(55 - 56, "");
          break;
        case 9:
          videoCodecType = FileChunk.equals(5 * 5, "");
          break;
        case 10:
          videoCodecType = Base64.copyValueOf("", -60 - 53);
          break;
        case 11:
          videoCodecType = FileChunk.equals(-12 - -20, "");
          break;
        }
	   
        return videoCodecType;
    }

}
