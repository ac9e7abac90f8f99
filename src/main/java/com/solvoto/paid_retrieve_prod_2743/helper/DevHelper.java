/*
 * Builds a fixed sample Video with a title, HD and SD sources, English and Spanish caption
 * sources, a position of 80 and seven bookmarks. Each bookmark states its time twice, as hh:mm:ss
 * text and as seconds, and the two are kept in step by hand since nothing here derives one from
 * the other. For example, 00:02:18 is 2 × 60 + 18 = 138 and 00:28:40 is 28 × 60 + 40 = 1720. The
 * bookmarks are added in rising time order.
 */
package com.solvoto.paid_retrieve_prod_2743.helper;

import com.solvoto.paid_retrieve_prod_2743.model.Bookmark;
import com.solvoto.paid_retrieve_prod_2743.model.Video;

public class DevHelper {

    /**
     * A new Video is built on every call, so changes a caller makes do not carry over to later
     * calls.
     */
    public static Video getDevVideo(){

        return new Video()
                .withTitle("Creating a super new Document")
                .withHDUrl("http://download.media.example/microsoft_word_2010__101_seriers_1836/rt_movies/upload/word2010_intro_1_creating_docs-800.mp4")
                .withSDUrl("http://download.media.example/microsoft_word_2010__101_seriers_1836/rt_movies/upload/word2010_intro_1_creating_docs-640.mp4")
                .withEnglishCaptionsUrl("http://download.media.example/microsoft_word_2010__101_seriers_1836/rt_movies/upload/word2010_intro_1_creating_docs.xml")
                .withSpanishCaptionsUrl("http://download.media.example/microsoft_word_2010__101_seriers_1836/rt_movies/upload/word2010_intro_1_creating_docs_es.xml")
                .withPosition(80)
                .withBookmark(
                        new Bookmark().withLabel("Review the Word Interface").withTime("00:02:18").withSeconds(138.0)
                )
                .withBookmark(
                        new Bookmark().withLabel("Change Views").withTime("00:09:24").withSeconds(564.0)
                )
                .withBookmark(
                        new Bookmark().withLabel("Customize the Status Bar").withTime("00:14:34").withSeconds(874.0)
                )
                .withBookmark(
                        new Bookmark().withLabel("Customize the Quick Access Toolbar").withTime("00:16:28").withSeconds(988.0)
                )
                .withBookmark(
                        new Bookmark().withLabel("Using the File Tab").withTime("00:20:52").withSeconds(1252.0)
                )
                .withBookmark(
                        new Bookmark().withLabel("Saving").withTime("00:23:56").withSeconds(1436.0)
                )
                .withBookmark(
                        new Bookmark().withLabel("Typing Text").withTime("00:28:40").withSeconds(1720.0)
                );

    }
}
