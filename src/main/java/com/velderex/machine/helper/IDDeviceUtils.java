/*
 * Turns raw data from an ID card reader into app objects: bgr2Bitmap paints a
 * three-bytes-per-pixel buffer into a Bitmap sized by WLTService, and getIdCardVisitor cuts a
 * decoded text block into fixed-width fields and fills an IdCardVisitor. Date fields go through
 * getDates and getDateFormatStr to become dash-separated, and the two-digit nation field goes
 * through decodeNation. All methods are static and keep no state, so they can be called in any
 * order from any thread.
 */
package com.velderex.machine.helper;

import android.graphics.Bitmap;

import com.velderex.machine.storage.IdCardVisitor;
import com.zkteco.android.IDReader.WLTService;

import java.io.UnsupportedEncodingException;

/**
 * 身份证转换工具类
 */
public class IDDeviceUtils {

    /**
     * BGR图片转bitmap
     */
    public static Bitmap bgr2Bitmap(byte[] bgrbuf) {
        int f = 0, x = 0, y = 0;
        int pixelR = 0, pixelG = 0, pixelB = 0, pixel = 0;
        Bitmap bmp = null;
        // The size comes from WLTService static fields, and the buffer must hold at most
        // width*height*3 bytes; more bytes would push y past the last row and setPixel would
        // throw.
        int width = WLTService.imgWidth, height = WLTService.imgHeight;
        bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        // Walks the buffer from its end in steps of three, so the final triplet becomes pixel
        // (0,0) and the first triplet lands at the bottom-right. If the length is not a multiple
        // of three, the leading leftover bytes are skipped: with length 10, f takes 9, 6 and 3,
        // and byte 0 is never read.
        for (f = bgrbuf.length - 1; f >= 2; f -= 3) {
            // The byte at f fills bits 0–7 of the colour int, f-1 fills bits 8–15 and f-2 fills
            // bits 16–23. Masking after the shift drops Java's sign extension, so a byte of -1
            // contributes 0xff, not a negative value. Alpha stays zero, which RGB_565 does not
            // store anyway.
            pixelR = bgrbuf[f] & 0xff;
            pixelG = bgrbuf[f - 1] << 8 & 0xff00;
            pixelB = bgrbuf[f - 2] << 16 & 0xff0000;
            pixel = pixelR + pixelG + pixelB;
            bmp.setPixel(x, y, pixel);
            x++;
            // Wraps to the start of the next row after width pixels.
            if (x == width) {
                x = 0;
                y++;
            }
        }
        return bmp;
    }

    public static IdCardVisitor getIdCardVisitor(byte[] buf) {
        String tmpStr1;
        String tmpStr = null;
        try {
            // The buffer is read as UTF-16LE, re-encoded as UTF-8 and decoded again with the
            // platform default charset. The UTF-8 fallback runs only if UTF-16LE is unsupported,
            // and null is returned only if UTF-8 is unsupported too.
            tmpStr1 = new String(buf, "UTF-16LE");
            tmpStr = new String(tmpStr1.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {

            try {
                tmpStr = new String(buf, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                return null;
            }
        }
        // Fields are cut by character index, so the decoded text needs at least 128 characters or
        // substring throws StringIndexOutOfBoundsException. Widths in order are 15, 1, 2, 8, 35,
        // 18, 15, 8, 8 and 18.
        String name = tmpStr.substring(0, 15);
        String sexStr = tmpStr.substring(15, 16);
        String nationStr = tmpStr.substring(16, 18);
        String birthday = tmpStr.substring(18, 26);
        String address = tmpStr.substring(26, 61);
        String idNumber = tmpStr.substring(61, 79);
        String visaOffice = tmpStr.substring(79, 94);
        String effectTimeStart = tmpStr.substring(94, 102);
        String effectTimeEnd = tmpStr.substring(102, 110);
        String newestAddress = tmpStr.substring(110, 128);
        IdCardVisitor visitor;
        // An expiry that equals 长期 after trimming is kept as text. Any other value is treated as
        // yyyyMMdd, so "20301231" becomes "2030-12-31".
        if (!effectTimeEnd.trim().equals("长期")) {
            effectTimeEnd = getDateFormatStr(effectTimeEnd);
        }
        effectTimeStart = getDateFormatStr(effectTimeStart);
        birthday = getDateFormatStr(birthday);
        visitor = new IdCardVisitor();
        visitor.setName(name.trim());
        // Integer.valueOf throws NumberFormatException if the sex or nation field holds anything
        // but digits. A nation field of "01" parses to 1 before the lookup.
        visitor.setSex(Integer.valueOf(sexStr));
        String nation = decodeNation(Integer.valueOf(nationStr));
        visitor.setNation(nation);
        visitor.setBirthday(birthday);
        visitor.setAddress(address.trim());
        visitor.setIdNumber(idNumber.trim());
        visitor.setVisaOffice(visaOffice.trim());
        visitor.setEffectTimeStart(effectTimeStart.trim());
        visitor.setEffectTimeEnd(effectTimeEnd.trim());
        visitor.setNewestAddress(newestAddress.trim());
        return visitor;
    }


    /**
     * Splits at positions 0–4, 4–6 and 6–8 without checking for digits. Input shorter than 8
     * characters throws, and characters after the eighth are ignored.
     */
    public static String[] getDates(String dateStr) {
        String year = dateStr.substring(0, 4);
        String month = dateStr.substring(4, 6);
        String day = dateStr.substring(6, 8);
        return new String[]{year, month, day};
    }

    /**
     * For example, "19900507" gives "1990-05-07".
     */
    public static String getDateFormatStr(String dateStr) {
        String[] dates = getDates(dateStr);
        return dates[0] + "-" + dates[1] + "-" + dates[2];
    }

    /**
     * Maps codes 1 to 56, 97 and 98 to names. Any other code, including 0 or a negative number,
     * matches no case and returns the empty string.
     */
    public static String decodeNation(int code) {
        String value = "";
        switch (code) {
            case 1:
                value = "汉";
                break;
            case 2:
                value = "蒙古";
                break;
            case 3:
                value = "回";
                break;
            case 4:
                value = "藏";
                break;
            case 5:
                value = "维吾尔";
                break;
            case 6:
                value = "苗";
                break;
            case 7:
                value = "彝";
                break;
            case 8:
                value = "壮";
                break;
            case 9:
                value = "布依";
                break;
            case 10:
                value = "朝鲜";
                break;
            case 11:
                value = "满";
                break;
            case 12:
                value = "侗";
                break;
            case 13:
                value = "瑶";
                break;
            case 14:
                value = "白";
                break;
            case 15:
                value = "土家";
                break;
            case 16:
                value = "哈尼";
                break;
            case 17:
                value = "哈萨克";
                break;
            case 18:
                value = "傣";
                break;
            case 19:
                value = "黎";
                break;
            case 20:
                value = "傈僳";
                break;
            case 21:
                value = "佤";
                break;
            case 22:
                value = "畲";
                break;
            case 23:
                value = "高山";
                break;
            case 24:
                value = "拉祜";
                break;
            case 25:
                value = "水";
                break;
            case 26:
                value = "东乡";
                break;
            case 27:
                value = "纳西";
                break;
            case 28:
                value = "景颇";
                break;
            case 29:
                value = "柯尔克孜";
                break;
            case 30:
                value = "土";
                break;
            case 31:
                value = "达斡尔";
                break;
            case 32:
                value = "仫佬";
                break;
            case 33:
                value = "羌";
                break;
            case 34:
                value = "布朗";
                break;
            case 35:
                value = "撒拉";
                break;
            case 36:
                value = "毛南";
                break;
            case 37:
                value = "仡佬";
                break;
            case 38:
                value = "锡伯";
                break;
            case 39:
                value = "阿昌";
                break;
            case 40:
                value = "普米";
                break;
            case 41:
                value = "塔吉克";
                break;
            case 42:
                value = "怒";
                break;
            case 43:
                value = "乌孜别克";
                break;
            case 44:
                value = "俄罗斯";
                break;
            case 45:
                value = "鄂温克";
                break;
            case 46:
                value = "德昂";
                break;
            case 47:
                value = "保安";
                break;
            case 48:
                value = "裕固";
                break;
            case 49:
                value = "京";
                break;
            case 50:
                value = "塔塔尔";
                break;
            case 51:
                value = "独龙";
                break;
            case 52:
                value = "鄂伦春";
                break;
            case 53:
                value = "赫哲";
                break;
            case 54:
                value = "门巴";
                break;
            case 55:
                value = "珞巴";
                break;
            case 56:
                value = "基诺";
                break;
            case 97:
                value = "其他";
                break;
            case 98:
                value = "外国血统中国籍人士";
                break;
        }
        return value;
    }

}
