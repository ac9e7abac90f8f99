/*
 * Holds a video's descriptive text, a standard and a high definition stream URL, caption URLs for
 * four languages, a position value, and lists of bookmarks and file downloads. Every with- method
 * sets a field or appends to a list and returns the same instance, so calls chain in any order;
 * UserQuestion.fromJSON builds one this way.
 */
package com.solvoto.paid_retrieve_prod_2743.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Video implements Serializable {
    /**
     * Fixes the serialization identifier, so Java does not derive one from the class shape, which
     * would change whenever members change.
     */
    private static final long serialVersionUID = 1L;

	/**
	 * Title, author and description start with placeholder text, so their getters return these
	 * rather than null until replaced.
	 */
	private String title = "Untitled";
	private String author = "Unknown";
	private String description = "No Description";
	
	private String sdUrl;
	private String hdUrl;
	private String englishCaptionsUrl;
	private String spanishCaptionsUrl;
	private String frenchCaptionsUrl;
	private String germanCaptionsUrl;
	
	
	private int position = 0;
	
	/**
	 * Both lists are created here and never reassigned, so their getters never return null; the
	 * single-item with- methods append, keeping duplicates and insertion order.
	 */
	private List<Bookmark> bookmarks = new ArrayList<Bookmark>();
	private List<FileDownload> fileDownloads = new ArrayList<FileDownload>();

	
	

	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	public String getDescription() {
		return description;
	}

	public String getSdUrl() {
		return sdUrl;
	}

	public String getHdUrl() {
		return hdUrl;
	}
	
	
	public Video withTitle(String title){
		this.title = title;
		return this;
	}
	
	public Video withAuthor(String author){
		this.author = author;
		return this;
	}
	
	public Video withDescription(String description){
		this.description = description;
		return this;
	}
	public Video withSDUrl(String sdUrl){
		this.sdUrl = sdUrl;
		return this;
	}
	public Video withHDUrl(String hdUrl){
		this.hdUrl = hdUrl;
		return this;
	}
	
	public int getPosition() {
		return position;
	}

	public Video withPosition(int position) {
		this.position = position;
		return this;
	}

	public Video withBookmark(Bookmark bm) {
		bookmarks.add(bm);
		
		return this;
	}

	public Video withBookmarks(Collection<Bookmark> c) {
		bookmarks.addAll(c);
		return this;
	}

	public Video withFileDownload(FileDownload fd) {
		fileDownloads.add(fd);
		
		return this;
	}

	public Video withFileDownloads(Collection<FileDownload> c) {
		fileDownloads.addAll(c);
		return this;
	}

	/**
	 * Returns the live list, so changes made by callers are seen by this video.
	 */
	public List<Bookmark> getBookmarks() {
		return bookmarks;
	}

	

	public Video withEnglishCaptionsUrl(String englishCaptionsUrl) {
		this.englishCaptionsUrl = englishCaptionsUrl;
		return this;
	}

	public String getEnglishCaptionsUrl() {
		return englishCaptionsUrl;
	}

	public Video withSpanishCaptionsUrl(String spanishCaptionsUrl) {
		this.spanishCaptionsUrl = spanishCaptionsUrl;
		return this;
	}

	public String getSpanishCaptionsUrl() {
		return spanishCaptionsUrl;
	}
	public Video withFrenchCaptionsUrl(String frenchCaptionsUrl) {
		this.frenchCaptionsUrl = frenchCaptionsUrl;
		return this;
	}

	public String getFrenchCaptionsUrl() {
		return frenchCaptionsUrl;
	}
	public Video withGermanCaptionsUrl(String germanCaptionsUrl) {
		this.germanCaptionsUrl = germanCaptionsUrl;
		return this;
	}

	public String getGermanCaptionsUrl() {
		return germanCaptionsUrl;
	}

	
	public List<FileDownload> getFileDownloads() {
		return fileDownloads;
	}
}
