/*
 * Builds a map of analytics properties through chained setters, each storing a value under a key
 * read from a string resource. Values are always strings: booleans become "true" or "false",
 * numbers become their decimal text, and int overloads first resolve a string resource to its
 * text. Setting the same property twice keeps the last value. build hands back the map and drops
 * the context, so the helper cannot be used afterwards.
 */
package com.ixvetro.lipp.utils;

import android.content.Context;
import android.support.annotation.StringRes;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.Lipp;

import java.util.HashMap;

public class StatPropertiesHelper {

    /**
     * Used to resolve every key and resource value; set to null by build.
     */
    private Context context;
    /**
     * build returns this same map, not a copy, so later changes by the caller land in it.
     */
    private HashMap<String, String> props;

    public StatPropertiesHelper(Context ctx) {
        // Keeping the application context rather than the given one means the helper does not hold
        // an activity while it lives.
        this.context = ctx.getApplicationContext();
        props = new HashMap<>();
    }

    public StatPropertiesHelper type(String type){
        props.put(context.getString(R.string.stat_param_type), type);
        return this;
    }

    /**
     * An int argument picks this overload and is read as a string resource ID; the resource's text
     * is stored, not the number.
     */
    public StatPropertiesHelper type(@StringRes int type){
        return type(context.getString(type));
    }

    public StatPropertiesHelper videoId(String videoId){
        props.put(context.getString(R.string.stat_param_video_id), videoId);
        return this;
    }

    public StatPropertiesHelper videoId(@StringRes int videoId){
        return videoId(context.getString(videoId));
    }

    public StatPropertiesHelper categoryId(String categoryId){
        props.put(context.getString(R.string.stat_param_category_id), categoryId);
        return this;
    }

    public StatPropertiesHelper categoryName(String categoryName){
        props.put(context.getString(R.string.stat_param_category_name), categoryName);
        return this;
    }

    /**
     * Stored as the text "true" or "false".
     */
    public StatPropertiesHelper filter(boolean filter){
        props.put(context.getString(R.string.stat_param_filter), filter+"");
        return this;
    }

    public StatPropertiesHelper music(boolean music){
        props.put(context.getString(R.string.stat_param_music), music+"");
        return this;
    }

    public StatPropertiesHelper voice(boolean voice){
        props.put(context.getString(R.string.stat_param_voice), voice+"");
        return this;
    }

    public StatPropertiesHelper text(boolean text){
        props.put(context.getString(R.string.stat_param_text), text+"");
        return this;
    }

    public StatPropertiesHelper from(String fromWhere){
        props.put(context.getString(R.string.stat_param_from), fromWhere);
        return this;
    }

    public StatPropertiesHelper from(@StringRes int fromWhere){
        return from(context.getString(fromWhere));
    }

    public StatPropertiesHelper value(String value){
        props.put(context.getString(R.string.stat_param_value), value);
        return this;
    }

    public StatPropertiesHelper value(@StringRes int value){
        return value(context.getString(value));
    }

    public StatPropertiesHelper filterName(String filterName){
        props.put(context.getString(R.string.stat_param_filter_name), filterName);
        return this;
    }

    public HashMap<String, String> build(){
        // Every setter reads context, so any setter called after build throws
        // NullPointerException; create a new helper for each event.
        context = null;
        return props;
    }

    public StatPropertiesHelper tvType(@StringRes int tvTypeId) {
        return tvType(context.getString(tvTypeId));
    }

    public StatPropertiesHelper tvType(String tvType) {
        props.put(context.getString(R.string.stat_param_tv_type), tvType);
        return this;
    }

    public StatPropertiesHelper channelId(String channelId) {
        props.put(context.getString(R.string.stat_param_channel_id), channelId);
        return this;
    }

    public StatPropertiesHelper channelName(String channelName) {
        props.put(context.getString(R.string.stat_param_channel_name), channelName);
        return this;
    }

    /**
     * Stored as decimal text, e.g. 1500 becomes "1500"; the unit is whatever the caller passes.
     */
    public StatPropertiesHelper time(long time) {
        props.put(context.getString(R.string.stat_param_time), "" + time);
        return this;
    }

    public StatPropertiesHelper finished(boolean finished) {
        props.put(context.getString(R.string.stat_param_finished), finished + "");
        return this;
    }

    public StatPropertiesHelper hashtagName(String hashtagName) {
        props.put(context.getString(R.string.stat_param_hashtag_name), hashtagName);
        return this;
    }

    public StatPropertiesHelper tags(int tags) {
        props.put(context.getString(R.string.stat_param_tags), "" + tags);
        return this;
    }

    public StatPropertiesHelper voices(int voices) {
        props.put(context.getString(R.string.stat_param_voices), "" + voices);
        return this;
    }

    public StatPropertiesHelper recordTab(int tab){
        props.put(context.getString(R.string.stat_param_tab), context.getString(tab));
        return this;
    }

    public StatPropertiesHelper speed(float speed) {
        // Float text comes from string concatenation, e.g. 1.5f gives "1.5" and 2f gives "2.0".
        props.put(context.getString(R.string.stat_param_speed), "" + speed);
        return this;
    }

    /**
     * Maps a Lipp speed type to a value string: video only, audio only, or, for any other code
     * including unknown ones, both.
     */
    public StatPropertiesHelper speedType(int speedType) {
        int resSpeedType;
        switch (speedType) {
            case Lipp.SPEED_TYPE_VIDEO_ONLY:
                resSpeedType = R.string.stat_param_value_video;
                break;
            case Lipp.SPEED_TYPE_AUDIO_ONLY:
                resSpeedType = R.string.stat_param_value_audio;
                break;
            default:
                resSpeedType = R.string.stat_param_value_both;
                break;
        }
        props.put(context.getString(R.string.stat_param_speed_type), context.getString(resSpeedType));
        return this;
    }

    public StatPropertiesHelper stickers(int nbStickers) {
        // Stored as decimal text, e.g. 3 stickers becomes "3".
        props.put(context.getString(R.string.stat_param_stickers), ""+nbStickers);
        return this;
    }
}
