/*
 * Callback contract for a questions download, reporting the parsed interview feeds or an error.
 */
package it.evletec.android.myvideo;

import it.evletec.android.rssfeeds.QuestionsFeedObject;

import java.util.Vector;

public interface QuestionsDownloadListener {

	void onQuestionsDownloaded(Vector<QuestionsFeedObject> data);
	void onQuestionsError();

}
