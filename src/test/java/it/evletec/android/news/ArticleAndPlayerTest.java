/*
 * Robolectric tests that follow a free news row into its article, the full-size picture and the
 * video player. Each test except the tablet one starts the app through AppDriver, waits until the
 * news list has an adapter with five rows, then clicks a row and takes the activity it started
 * with AppDriver.next; openFestival does this for the row at position 1, whose article offers a
 * video. The player tests fire the VideoView's completion and error listeners by hand and read
 * back the URI or path set on its shadow. The tablet test builds ArticleDetailActivity directly
 * and compares text sizes with and without an image URL.
 */
package it.evletec.android.news;

import static it.evletec.android.AppDriver.rows;
import static it.evletec.android.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.evletec.android.AppDriver;
import it.evletec.android.EvleTecFragmentTabs;
import it.evletec.android.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowVideoView;

import calnetix.CommonConstantsAndPaths;

/** A free news row: the article, its full picture and the video player (ad first, download on error). */
@RunWith(RobolectricTestRunner.class)
public class ArticleAndPlayerTest {

	/**
	 * Base of every expected video location: the ad is "spot.mp4" under it and the content starts
	 * with "cinema.mp4" under it.
	 */
	private static final String VIDEOS = "http://www.videoportal.example/videos/";

	@Test
	public void aFreeRowOpensTheArticleAndItsImageTheFullPicture() throws Exception {
		EvleTecFragmentTabs tabs = AppDriver.start();
		// The adapter is checked first because the list has none until the feed arrives, and
		// rows() needs one; five rows is the full feed.
		waitFor("the news feed", () -> newsList(tabs).getAdapter() != null && rows(newsList(tabs)).getCount() == 5);
		// Each pass opens the row at position 1 and waits for its article, so both failing image
		// answers are spent before the row at position 0 is opened below.
		for (int i = 0; i < 2; i++) { // the festival's image is missing: two 404 answers come first
			newsList(tabs).performItemClick(null, 1, 1);
			AppDriver.next(tabs, ArticleDetailActivity.class);
		}
		// The row is built through the adapter with no view to reuse, so its date text can be
		// compared with the article's publication date.
		View row = rows(newsList(tabs)).getView(0, null, newsList(tabs));
		String date = text(row, R.id.NewsListItemDate);
		newsList(tabs).performItemClick(row, 0, 0);
		ArticleDetailActivity article = AppDriver.next(tabs, ArticleDetailActivity.class);

		View page = article.getWindow().getDecorView();
		assertEquals("Nuovo ponte aperto a Genova", text(page, R.id.ArticleDetailTitle));
		assertEquals(date, text(page, R.id.ArticleDetailsPubDate));
		assertEquals("Il nuovo ponte sul torrente e' stato aperto al traffico questa mattina.\nI lavori sono durati due anni.",
				text(page, R.id.webview).trim());
		// A row without a video keeps the See video button gone.
		assertEquals(View.GONE, page.findViewById(R.id.ArticleDetailSeeVideoButton).getVisibility());
		ImageView image = (ImageView) page.findViewById(R.id.ArticleDetailImage);
		// The image loads in the background; the progress view turning GONE marks the end of that
		// load, after which the drawable must be set.
		waitFor("the article's image", () -> page.findViewById(R.id.ArticleDetailProgress).getVisibility() == View.GONE);
		assertTrue(image.getDrawable() != null);

		image.performClick();
		FullPictureActivity picture = AppDriver.next(article, FullPictureActivity.class);
		ViewGroup content = (ViewGroup) picture.findViewById(android.R.id.content);
		// The picture activity puts its image as the first child of the content frame.
		assertTrue("the cached picture is shown", ((ImageView) content.getChildAt(0)).getDrawable() != null);
	}

	@Test
	public void seeVideoIsRefusedOfflineAndPlaysTheAdThenTheContent() throws Exception {
		// The model set here must come back later as the "model" query parameter of the content
		// URL.
		ShadowBuild.setModel("HTC One X+");
		ArticleDetailActivity article = openFestival();
		View seeVideo = article.findViewById(R.id.ArticleDetailSeeVideoButton);
		assertEquals(View.VISIBLE, seeVideo.getVisibility());
		ConnectivityManager cm = (ConnectivityManager) article.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// The original network info is kept so it can be restored; with none active the click must
		// show the no-network alert and start no activity.
		shadowOf(cm).setActiveNetworkInfo(null);
		seeVideo.performClick();
		assertEquals(article.getString(R.string.alert_no_network_upload_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(article).getNextStartedActivity());

		shadowOf(cm).setActiveNetworkInfo(network);
		seeVideo.performClick();
		VideoPlayerActivity player = AppDriver.next(article, VideoPlayerActivity.class);
		ShadowVideoView video = shadowOf((HCSVideoView) player.findViewById(R.id.videoView));
		assertEquals(VIDEOS + "spot.mp4", video.getVideoURIString());
		// The test calls the completion listener itself with a null player; the end of the ad
		// switches the view to the content URL.
		video.getOnCompletionListener().onCompletion(null);
		String content = video.getVideoURIString();
		assertTrue(content, content.startsWith(VIDEOS + "cinema.mp4"));
		assertEquals("HTC One X+", Uri.parse(content).getQueryParameter("model"));
		video.getOnCompletionListener().onCompletion(null);
		// A second completion, at the end of the content, must leave the URI unchanged.
		assertEquals("the content's end plays nothing more", content, video.getVideoURIString());
	}

	@Test
	public void aPlaybackErrorDownloadsTheContentAndPlaysTheLocalFile() throws Exception {
		ArticleDetailActivity article = openFestival();
		article.findViewById(R.id.ArticleDetailSeeVideoButton).performClick();
		VideoPlayerActivity player = AppDriver.next(article, VideoPlayerActivity.class);
		HCSVideoView view = (HCSVideoView) player.findViewById(R.id.videoView);
		ShadowVideoView video = shadowOf(view);
		// Sorting the walked paths in reverse order puts each child before its parent, so files
		// are deleted before the folders that hold them.
		try (Stream<Path> files = Files.walk(Paths.get(CommonConstantsAndPaths.appPath))) { // no app folder yet
			files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
		// the ad's stream fails: VideoView stops, then tells the listener
		view.stopPlayback();
		// MEDIA_ERROR_UNKNOWN with extra 0 reaches the player's error listener, which starts
		// downloading the content instead of streaming it.
		video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		// The download finishes asynchronously; a non-null video path marks the switch from a URI
		// to the local file.
		waitFor("the downloaded content", () -> video.getVideoPath() != null);
		File local = new File(CommonConstantsAndPaths.appPath, "streaming.mp4");
		assertEquals(local.getAbsolutePath(), video.getVideoPath());
		assertTrue("the local file plays", view.isPlaying());
		video.getOnCompletionListener().onCompletion(null);
		assertEquals("its end plays nothing more", local.getAbsolutePath(), video.getVideoPath());
		// ISO-8859-1 maps each byte to one character, so the search for "cinema.mp4" works
		// whatever else the file holds.
		assertTrue(new String(Files.readAllBytes(local.toPath()), "ISO-8859-1").contains("cinema.mp4"));
		assertEquals(View.VISIBLE, view.getVisibility());
	}

	@Test
	@Config(qualifiers = "xlarge-hdpi")
	public void onATabletAnArticleWithAnImageHasItsTextTwoPointsLarger() {
		TextView plain = (TextView) article("").findViewById(R.id.webview);
		TextView larger = (TextView) article("http://www.newsportal.example/images/ponte.png").findViewById(R.id.webview);
		// Text sizes are in pixels: with an image the size must be exactly 2 * 1.5 = 3 pixels
		// larger, within 0.01.
		assertEquals(2 * 1.5f, larger.getTextSize() - plain.getTextSize(), 0.01f);
	}

	/**
	 * Only create() runs, which is enough for the text view's size; the image URL goes in a bundle
	 * under "detailsBundle" as the row click would pass it.
	 */
	private static ArticleDetailActivity article(String image) {
		Bundle b = new Bundle();
		b.putString("imageUrl", image);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleDetailActivity.class).putExtra("detailsBundle", b);
		return Robolectric.buildActivity(ArticleDetailActivity.class, intent).create().get();
	}

	/**
	 * Opens the article of the row at position 1 after the full feed has loaded; the click passes
	 * a null view.
	 */
	private static ArticleDetailActivity openFestival() throws Exception {
		EvleTecFragmentTabs tabs = AppDriver.start();
		waitFor("the news feed", () -> newsList(tabs).getAdapter() != null && rows(newsList(tabs)).getCount() == 5);
		newsList(tabs).performItemClick(null, 1, 1);
		return AppDriver.next(tabs, ArticleDetailActivity.class);
	}

	private static ListView newsList(EvleTecFragmentTabs tabs) {
		return (ListView) tabs.findViewById(android.R.id.list);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
