/*
 * Maps emoticon and star image names to bundled drawables and serves them at a fixed 96 by 96
 * size, both as an Html image getter and as a static bitmap source. HtmlCustomImageGetter also
 * calls getImageId for any source containing emoticon.
 */
package utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.valrotec.arghon.R;

import java.util.Locale;

public class HtmlEmoticonImageHelper implements Html.ImageGetter{

    Context context = null;

    public HtmlEmoticonImageHelper(Context c){
        context = c;
    }

    /**
     * Including ".png" in each pattern keeps emoticon1 from matching emoticon10 through
     * emoticon19, since "emoticon10.png" does not contain "emoticon1.png"; halfstar.png is tested
     * before star.png because it contains it. An unmatched name falls back to emoticon11, so the
     * result is never 0 and every source renders some image.
     */
    public static int getImageId(String image){
        int id = 0;
        if(image.indexOf("emoticon1.png") != -1){
            id = R.drawable.emoticon1;
        }else if(image.indexOf("emoticon2.png") != -1){
            id = R.drawable.emoticon2;
        }else if(image.indexOf("emoticon3.png") != -1){
            id = R.drawable.emoticon3;
        }else if(image.indexOf("emoticon4.png") != -1){
            id = R.drawable.emoticon4;
        }else if(image.indexOf("emoticon5.png") != -1){
            id = R.drawable.emoticon5;
        }else if(image.indexOf("emoticon6.png") != -1){
            id = R.drawable.emoticon6;
        }else if(image.indexOf("emoticon7.png") != -1){
            id = R.drawable.emoticon7;
        }else if(image.indexOf("emoticon8.png") != -1){
            id = R.drawable.emoticon8;
        }else if(image.indexOf("emoticon9.png") != -1){
            id = R.drawable.emoticon9;
        }else if(image.indexOf("emoticon10.png") != -1){
            id = R.drawable.emoticon10;
        }else if(image.indexOf("emoticon11.png") != -1){
            id = R.drawable.emoticon11;
        }else if(image.indexOf("emoticon12.png") != -1){
            id = R.drawable.emoticon12;
        }else if(image.indexOf("emoticon13.png") != -1){
            id = R.drawable.emoticon13;
        }else if(image.indexOf("emoticon14.png") != -1){
            id = R.drawable.emoticon14;
        }else if(image.indexOf("emoticon15.png") != -1){
            id = R.drawable.emoticon15;
        }else if(image.indexOf("emoticon16.png") != -1){
            id = R.drawable.emoticon16;
        }else if(image.indexOf("emoticon17.png") != -1){
            id = R.drawable.emoticon17;
        }else if(image.indexOf("emoticon18.png") != -1){
            id = R.drawable.emoticon18;
        }else if(image.indexOf("emoticon19.png") != -1){
            id = R.drawable.emoticon19;
        }else if(image.indexOf("emoticon20.png") != -1){
            id = R.drawable.emoticon20;
        }else if(image.indexOf("emoticon21.png") != -1){
            id = R.drawable.emoticon21;
        }else if(image.indexOf("emoticon22.png") != -1){
            id = R.drawable.emoticon22;
        }else if(image.indexOf("emoticon23.png") != -1){
            id = R.drawable.emoticon23;
        }else if(image.indexOf("emoticon24.png") != -1){
            id = R.drawable.emoticon24;
        }else if(image.indexOf("halfstar.png") != -1) {
            id = R.drawable.halfstar;
        }else if(image.indexOf("star.png") != -1) {
            id = R.drawable.star;
        }else{
            id = R.drawable.emoticon11;
        }
        return id;
    }

    @Override
    public Drawable getDrawable(String source) {
        Drawable d = General.getDrawable(context, getImageId(source.toLowerCase(Locale.getDefault())));
        // Html lays out the image from these bounds, so every emoticon takes 96 by 96 regardless
        // of its resource size.
        d.setBounds(0, 0, 96, 96);
        return d;
    }

    public static Bitmap getBitmap(Context context, String source) {

        Bitmap result = BitmapFactory.decodeResource(context.getResources(), getImageId(source.toLowerCase(Locale.getDefault())));
        // Scaling without filtering keeps hard pixel edges; the size matches the bounds
        // getDrawable sets.
        result = Bitmap.createScaledBitmap(result, 96, 96, false);

        return result;

    }
}
