/*
 * Resolves image sources found in HTML to drawables or bitmaps, preferring images bundled with the
 * app and fetching the source otherwise. Both getDrawable, used by Html as its image getter, and
 * the static getBitmap lowercase the source, route emoticon names to HtmlEmoticonImageHelper, and
 * otherwise rewrite .jpg to .png and strip a _small or _medium size marker before looking the name
 * up with getImageId. When getImageId returns 0 the original source string is fetched through
 * General and scaled down by height, to a limit of 64, 128 or 256 pixels set by the marker;
 * bundled images get fixed sizes instead.
 */
package utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.valrotec.arghon.R;

import java.util.Locale;

public class HtmlCustomImageGetter implements Html.ImageGetter{

    /**
     * Supplies resources and theme to getDrawable; the static methods take their own context.
     */
    Context context = null;

    public HtmlCustomImageGetter(Context c){
        context = c;
    }

    /**
     * Each test is a substring search anywhere in the string, so a path or query around the name
     * still matches, and the first hit wins. Names that contain a shorter name are tested first,
     * as halfstar.png before star.png and woman.png before man.png. Returns 0 when nothing
     * matches, which callers treat as not bundled.
     */
    public static int getImageId(String image){
        int id = 0;
        if(image.indexOf("walking.png") != -1)
            id =R.drawable.walking;
        else if(image.indexOf("airplane.png") != -1)
            id =R.drawable.airplane;
        else if(image.indexOf("halfstar.png") != -1)
            id =R.drawable.halfstar;
        else if(image.indexOf("star.png") != -1)
            id =R.drawable.star;
        else if(image.indexOf("bus.png") != -1)
            id =R.drawable.bus;
        else if(image.indexOf("car.png") != -1)
            id =R.drawable.car;
        else if(image.indexOf("train.png") != -1)
            id =R.drawable.train;
        else if(image.indexOf("subway.png") != -1)
            id =R.drawable.subway;
        else if(image.indexOf("tram.png") != -1)
            id =R.drawable.tram;
        else if(image.indexOf("gondola.png") != -1)
            id =R.drawable.gondola;
        else if(image.indexOf("ferry.png") != -1)
            id =R.drawable.ferry;
        else if(image.indexOf("wheelchair.png") != -1)
            id =R.drawable.wheelchair;
        else if(image.indexOf("toilet.png") != -1)
            id =R.drawable.toilet;
        else if(image.indexOf("bicycle.png") != -1)
            id =R.drawable.bicycle;
        else if(image.indexOf("elevator.png") != -1)
            id =R.drawable.elevator;
        else if(image.indexOf("audio.png") != -1)
            id =R.drawable.audio;
        else if(image.indexOf("taxi.png") != -1)
            id =R.drawable.taxi;
        else if(image.indexOf("limo.png") != -1)
            id =R.drawable.limo;
        else if(image.indexOf("snooze.png") != -1)
            id =R.drawable.snooze;
        else if(image.indexOf("video.png") != -1)
            id =R.drawable.video;
        else if(image.indexOf("woman.png") != -1)
            id =R.drawable.woman;
        else if(image.indexOf("man.png") != -1)
            id =R.drawable.man;
        else if(image.indexOf("padlock.png") != -1)
            id =R.drawable.padlock;
        else if(image.indexOf("share.png") != -1)
            id =R.drawable.share;
        else if(image.indexOf("chat.png") != -1)
            id =R.drawable.chat;
        else if(image.indexOf("chatactive.png") != -1)
            id =R.drawable.chat_active;
        else if(image.indexOf("edit.png") != -1)
            id =R.drawable.edit;
        else if(image.indexOf("coupon.png") != -1)
            id =R.drawable.coupon;
        else if(image.indexOf("pharmacy.png") != -1)
            id =R.drawable.pharmacy;
        else if(image.indexOf("chat_active.png") != -1)
            id =R.drawable.chat_active;
        else if(image.indexOf("marker.png") != -1)
            id =R.drawable.marker;
        else if(image.indexOf("chat_active_private.png") != -1)
            id =R.drawable.chat_active_private;
        else if(image.indexOf("contact.png") != -1)
            id =R.drawable.contact;
        else if(image.indexOf("content_discard.png") != -1)
            id =R.drawable.content_discard;
        else if(image.indexOf("messenger.png") != -1)
            id =R.drawable.messenger;
        else if(image.indexOf("orange_arrow.png") != -1)
            id =R.drawable.orange_arrow;
        else if(image.indexOf("microphone.png") != -1)
            id =R.drawable.microphone;
        else if(image.indexOf("menu_icon.png") != -1)
            id =R.drawable.menu_icon;
        else if(image.indexOf("share.png") != -1)
            id =R.drawable.share;
        else if(image.indexOf("padlock.png") != -1)
            id =R.drawable.padlock;
        else if(image.indexOf("video.png") != -1)
            id =R.drawable.video;
        else if(image.indexOf("red_arrow_circle.png") != -1)
            id =R.drawable.red_arrow_circle;
        else if(image.indexOf("red_ok_circle.png") != -1)
            id =R.drawable.red_arrow_circle;
        else if(image.indexOf("content_attachment_gray.png") != -1)
            id =R.drawable.content_attachment_gray;
        else if(image.indexOf("addcontacticon.png") != -1)
            id =R.drawable.add_people_gray;
        else if(image.indexOf("action_search.png") != -1)
            id =R.drawable.action_search;
        else if(image.indexOf("speaker_gray.png") != -1)
            id =R.drawable.speaker_gray;
        else if(image.indexOf("exit.png") != -1)
            id =R.drawable.exit;

        // This second table is consulted only when the first found nothing; heavyrain.png is
        // tested before rain.png for the same containment reason.
        if(id == 0){
            if(image.indexOf("video_large.png") != -1)
                id =R.drawable.video;
            else if(image.indexOf("ticket.png") != -1)
                id =R.drawable.ticket;
            else if(image.indexOf("snow.png") != -1)
                id =R.drawable.snow;
            else if(image.indexOf("sunny.png") != -1)
                id =R.drawable.sunny;
            else if(image.indexOf("overcast_evening") != -1)
                id =R.drawable.sunny;
            else if(image.indexOf("clear_evening.png") != -1)
                id =R.drawable.sunny;
            else if(image.indexOf("clear.png") != -1)
                id =R.drawable.sunny;
            else if(image.indexOf("fog.png") != -1)
                id =R.drawable.fog;
            else if(image.indexOf("sleet.png") != -1)
                id =R.drawable.sleet;
            else if(image.indexOf("partlycloudy.png") != -1)
                id =R.drawable.partlycloudy;
            else if(image.indexOf("heavyrain.png") != -1)
                id =R.drawable.heavyrain;
            else if(image.indexOf("rain.png") != -1)
                id =R.drawable.rain;
            else if(image.indexOf("cloudy.png") != -1)
                id =R.drawable.partlycloudy;
            else if(image.indexOf("overcast.png") != -1)
                id =R.drawable.overcast;
            else if(image.indexOf("limo_large.png") != -1)
                id =R.drawable.car_ride;
            else if(image.indexOf("taxi_large.png") != -1)
                id =R.drawable.taxi_large;
        }

        return id;
    }

    @Override
    public Drawable getDrawable(String source) {
        Drawable d = null;
        int id = 0;
        Boolean small = false;
        Boolean medium = false;

        // Lowercased with the device's default locale so matching ignores case.
        String image = source.toLowerCase(Locale.getDefault());

        if(image.indexOf("emoticon") != -1){
            id = HtmlEmoticonImageHelper.getImageId(image);
            d = context.getResources().getDrawable(id, context.getTheme());
            // Html sizes the image from these bounds, so emoticons render at 64 by 64 here.
            d.setBounds(0, 0, 64, 64);
        }else{

            // A .jpg name is rewritten to .png before lookup. When no resource matches, source
            // itself is fetched.
            image = image.replace(".jpg",".png");

            // Example: "/icons/bus_small.jpg" becomes "/icons/bus_small.png", sets small, and
            // becomes "/icons/bus.png", which getImageId maps to the bus drawable.
            if(image.indexOf("_small.png") != -1){
                small = true;
                image = image.replace("_small","");
            }

            if(image.indexOf("_medium.png") != -1){
                medium = true;
                image = image.replace("_medium","");
            }

            id=getImageId(image);

            if(id == 0){
                // The unmodified source is fetched, not the rewritten name, so a .jpg or
                // size-marked URL is requested as written.
                d = General.drawableFromUrl(context,source);
                if(d != null){
                    int maxsize = 256;
                    if(small)
                        maxsize = 64;
                    else if(medium)
                        maxsize = 128;

                    // Only images taller than the limit are scaled, keeping the aspect ratio.
                    // Example: a 400 by 600 image without a marker has ratio 600/256 = 2.34375 and
                    // gets bounds 170 by 256; a 300 by 100 image keeps its own size.
                    if(d.getIntrinsicHeight() > maxsize){
                        double ratio = ((double) d.getIntrinsicHeight() / maxsize) ;
                        int h = maxsize;
                        int w = (int) (d.getIntrinsicWidth() / ratio);
                        // Truncation can make a very narrow image 0 wide; it then gets maxsize as
                        // its width.
                        if(w == 0)
                            w = maxsize;
                        d.setBounds(0, 0, w,h);
                    }else{
                        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    }
                }
            }else{
                d = General.getDrawable(context, id);
                // Bundled sizing goes in order: any name containing star is 64 square, a small
                // image wider than 32 becomes 32 square, a path containing weathericons becomes
                // 128 square, anything wider than 1 pixel becomes 64 square, and the rest keep
                // their intrinsic size.
                if (image.indexOf("star") != -1) {
                    d.setBounds(0, 0, 64, 64);
                }else if (small && d.getIntrinsicWidth() > 32) {
                    d.setBounds(0, 0, 32, 32);
                }else if (image.indexOf("weathericons") != -1) {
                    d.setBounds(0, 0, 128, 128);
                } else if (d.getIntrinsicWidth() > 1) {
                    d.setBounds(0, 0, 64, 64);
                } else {
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                }
            }
        }
        return d;
    }

    /**
     * Same lookup as getDrawable but returns a Bitmap for callers outside Html, with its own sizes
     * for bundled images; returns null when General yields no bitmap for a fetched source.
     */
    public static Bitmap getBitmap(Context context,String source){

        int id = 0;
        Bitmap result = null;
        Boolean small = false;
        Boolean medium = false;

        String image = source.toLowerCase(Locale.getDefault());

        if(image.indexOf("emoticon") != -1){
            id = HtmlEmoticonImageHelper.getImageId(image);
            result = BitmapFactory.decodeResource(context.getResources(), id);
            // Emoticons are scaled to 64 by 64 regardless of their resource size.
            result = Bitmap.createScaledBitmap(result, 64, 64, false);
        }else{
            image = image.replace(".jpg",".png");

            if(image.indexOf("_small.png") != -1){
                small = true;
                image = image.replace("_small","");
            }

            if(image.indexOf("_medium.png") != -1){
                medium = true;
                image = image.replace("_medium","");
            }

            id=getImageId(image);

            if(id == 0){
                result = General.getBitmapFromUrl(context,source);


                if(result != null){

                    int maxsize = 256;

                    if(small)
                        maxsize = 64;
                    else if(medium)
                        maxsize = 128;

                    if(result.getHeight() > maxsize){
                        double ratio = ((double) result.getHeight() / maxsize ) ;
                        int h = maxsize;
                        // Math.max keeps the width at least 1, since createScaledBitmap rejects
                        // zero dimensions. Example: a 1 by 1000 image at limit 256 would compute 0
                        // and is scaled to 1 by 256.
                        int w = Math.max(1, (int) (result.getWidth() / ratio));
                        result =  Bitmap.createScaledBitmap(result, w,h, false);
                    }
                }
            }else{
                result = BitmapFactory.decodeResource(context.getResources(), id);
                // Bundled bitmaps: star names become 24 square, small ones wider than 32 become 32
                // square, others wider than 64 become 64 square, and narrower ones are returned at
                // decoded size.
                if(image.indexOf("star") != -1){
                    result = Bitmap.createScaledBitmap(result, 24, 24, false);
                }else if(small && result.getWidth() > 32){
                    result = Bitmap.createScaledBitmap(result, 32, 32, false);
                }else if(result.getWidth() > 64){
                    result = Bitmap.createScaledBitmap(result, 64, 64, false);
                }
            }
        }
        return result;

    }
}
