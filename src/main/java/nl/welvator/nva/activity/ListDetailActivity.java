/*
 * Shows one feed item: its text as an HTML page in a WebView and, under it, a set of buttons that
 * depend on the feed type and on fields in the item's JSON. The static start method packs the
 * intent extras that readIntentExtras unpacks in onCreate, which also styles the header and sends
 * every link tapped in the page to WebViewActivity. Each onResume calls loadData, which asks
 * DatabaseService for the item, then for its image, builds the page in buildHtml, and calls
 * initButtons. initButtons stores the link, PDF and LinkedIn URLs in fields that the click
 * listeners read later, at click time. The multi-day flag works the same way: buildHtml sets it
 * and the programme button passes it on.
 */
package nl.welvator.nva.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;

import nl.welvator.nva.R;
import nl.welvator.nva.db.DatabaseResultReceiver;
import nl.welvator.nva.db.DatabaseService;
import nl.welvator.nva.model.FeedStorage;
import nl.welvator.nva.model.Image;
import nl.welvator.nva.utilities.Constants;
import nl.welvator.nva.utilities.ContentHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListDetailActivity extends AbstractActivity {

	/**
	 * Welvator id of the item to show, -1 when the extra is missing; loadData uses it for the item
	 * lookup and again for the image lookup.
	 */
	int itemId;
	/**
	 * Congress id sent with the item lookup, -1 when the intent gives none.
	 */
	private int congressId;
	/**
	 * Header background colour, resolved by readIntentExtras before onCreate applies it.
	 */
	private int sectionColor;
	/**
	 * Item found by the last loadData, or null when that lookup returned nothing; initButtons and
	 * buildHtml read their JSON from this field.
	 */
	FeedStorage feedStorage;
	/**
	 * Set as a side effect of isPdfAvailable to the file it last checked, which may be null after
	 * a failed copy.
	 */
	private File pdfFile;
	private String category;
	private int thumbResId;
	/**
	 * Controls whether setupHeader shows the back button to MainActivity.
	 */
	private boolean loginValid;
	// UI
	WebView webView;
	LinearLayout buttonContainer;
	ImageLoader imageLoader;
    /**
     * Filled by initButtons from the item JSON, "" when a key is absent or null; the click
     * listeners read these fields when tapped, not when the buttons are built.
     */
    String link, pdfUrl, linkedInUrl;

    private String linkTitle;
    /**
     * Set by buildHtml for congress and session items and passed on by the programme button when
     * it is tapped, so it holds the value from the last page built.
     */
    boolean isMultiDay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listdetail);

        // Applies the app typeface to every view in the content root; views added later, such as
        // buttons, get it in createButton.
        applyCustomFont((ViewGroup) findViewById(android.R.id.content), ContentHelper.getTypeFace(this));

        webView = (WebView)findViewById(R.id.dialog_webview);
        webView.setVerticalScrollBarEnabled(true);
        buttonContainer = (LinearLayout)findViewById(R.id.listdialog_buttoncontainer);

        imageLoader = ImageLoader.getInstance();

        // Every navigation the page tries, such as a tapped link, opens in WebViewActivity;
        // returning true keeps this WebView on the item page.
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                WebViewActivity.start(ListDetailActivity.this, url, true);
                return true;
            }
        });

        RelativeLayout header = (RelativeLayout) findViewById(R.id.header);

        // get intent extras
        readIntentExtras();

        // readIntentExtras must run before this line and before setupHeader, because both use
        // sectionColor, category, thumbResId and loginValid from the extras.
        header.setBackgroundColor(sectionColor);
        setupHeader();
    }

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the item, page and buttons are fetched and rebuilt each time
		// the screen comes back; initButtons clears the old buttons first, so repeats do not add
		// copies.
		loadData();
        // Padding comes from dimension resources, so each screen configuration can set its own.
        buttonContainer.setPadding(getResources().getDimensionPixelSize(R.dimen.buttoncontainer_left_margin),
                getResources().getDimensionPixelSize(R.dimen.buttoncontainer_top_margin),
                getResources().getDimensionPixelSize(R.dimen.buttoncontainer_right_margin),
                getResources().getDimensionPixelSize(R.dimen.buttoncontainer_bottom_margin));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    /**
     * Once laid out, grows the WebView by the button container's height. For example, a 800px
     * WebView with a 200px container becomes 1000px.
     */
    final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // A height of 0 means the container is not laid out yet, so the listener waits for a
            // later layout pass.
            if (buttonContainer.getHeight() > 0) {
                // Unregisters itself so the growth happens only once; without this, each layout
                // pass would add the height again.
                buttonContainer.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
                webView.getLayoutParams().height = webView.getHeight() + buttonContainer.getHeight();
                webView.requestLayout();
            }
        }
    };

    /*
     * HEADER FUNCTIONS
     */

    private void setupHeader() {
        // The header holds a back button and a title that shows the category text, with an
        // optional icon.
        ImageButton backButton = (ImageButton)findViewById(R.id.header_back);
        // Without a valid login the button is hidden with INVISIBLE, not GONE, so it still takes
        // its space and the title does not shift.
        if (loginValid) {
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ListDetailActivity.this, MainActivity.class);
                    // MainActivity is started with update set to false and this activity finishes,
                    // so going back leaves no copy of this screen on the stack.
                    intent.putExtra("update", false);
                    startActivity(intent);
                    finish();
                }
            });
        } else {
            backButton.setVisibility(View.INVISIBLE);
        }


        TextView textView = (TextView)findViewById(R.id.header_title);
        textView.setText(category);
        // thumbResId is -1 when the thumb extra is missing, which skips the icon.
        if(thumbResId >= 0) {
            textView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(thumbResId), null, null, null);
        }
    }

    /*
     * BUTTON FUNCTIONS
     */

    private void initButtons(FeedStorage selectedFeedStorage) {
        Log.e("ListDetailActivity", "initButtons");

        // The container is emptied first because initButtons runs after each loadData, which is
        // once per resume.
        buttonContainer.removeAllViews();

        // Reads the field feedStorage, which onFeedLoaded sets just before it calls this method.
        // Any JSONException, including a bad array in the session branch, skips all later steps
        // and is only logged.
        try {
            // Read feeddata
            JSONObject feed = new JSONObject(feedStorage.getFeedData());

            // Retrieve fields
            link = !feed.isNull("link") ? feed.getString("link") : "";
            // Each optional field becomes "" when its key is absent or holds JSON null, so the
            // length checks below choose which buttons to add.
            pdfUrl = !feed.isNull("pdf") ? feed.getString("pdf") : "";
            String eventAdd = !feed.isNull("eventAdd") ? feed.getString("eventAdd") : "";
            String sessies = !feed.isNull("sessies") ? feed.getString("sessies") : "";
            String speakers = !feed.isNull("sprekers") ? feed.getString("sprekers") : "";
            linkedInUrl = !feed.isNull("linkedIn") ? feed.getString("linkedIn") : "";

            // initialize button container
            if (getSelectedFeed() == Constants.JsonFeed.JsonFeedCongres) {
                // Add Programme button
                if(sessies.length() > 0) {
                    // Congress items get, in this order, programme, speakers, calendar and PDF
                    // buttons, each only when its field is not empty.
                    buttonContainer.addView(createProgrammaButton(feedStorage));
                }

                // Add Speakers button
                if(speakers.length() > 0)
                {
                    // The true flag gives full-width layout parameters with margins, so the
                    // congress buttons stack as wide rows.
                    Button btnSpeakers = createButton(R.style.btn_event_button, R.drawable.btn_blue_wide, true);
                    // speakersClickListener expects this tag to be the whole FeedStorage and reads
                    // its welvator id as the congress id.
                    btnSpeakers.setTag(feedStorage);
                    btnSpeakers.setText(R.string.button_speakers);
                    btnSpeakers.setOnClickListener(speakersClickListener);
                    buttonContainer.addView(btnSpeakers);
                }

                // Add Calendar button
                if(eventAdd.length() > 0)
                {
                    // calendarClickListener reads start, end and city from this tagged item's JSON
                    // when tapped.
                    Button btnCalendar = createButton(R.style.btn_event_button, R.drawable.btn_calendar, true);
                    btnCalendar.setText(R.string.button_calendar);
                    btnCalendar.setTag(feedStorage);
                    btnCalendar.setOnClickListener(calendarClickListener);
                    buttonContainer.addView(btnCalendar);
                }

                // Add PDF button
                if(pdfUrl.length() > 0)
                {
                    Button btnPdf = createButton(R.style.btn_event_caption, R.drawable.btn_pdf_square, true);
                    // The tag is the item id, but the click handler opens the pdfUrl field.
                    btnPdf.setTag(feedStorage.getWelvatorId());
                    btnPdf.setText(R.string.button_pdf);
                    // For a congress the PDF opens straight in WebViewActivity, with no local-file
                    // check and no download label.
                    btnPdf.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            WebViewActivity.start(ListDetailActivity.this, pdfUrl, true);
                        }
                    });
                    buttonContainer.addView(btnPdf);
                }
            }
            else
            {
                // Read title for link button
                linkTitle = feed.has("linkTitle") ? feed.getString("linkTitle") : "Link";
                // Add link and/or PDF buttons
                if (link.length() > 0 && pdfUrl.length() > 0) {
                    // When both a link and a PDF exist they share one horizontal row from
                    // buildLinkRow; otherwise each present one gets its own button.
                    buttonContainer.addView(buildLinkRow(feedStorage));
                } else {
                    // linkTitle, read just above, is "Link" when the item has no linkTitle key.
                    if (link.length() > 0)
                    {
                        Button btnLink = createButton(R.style.btn_event_caption, R.drawable.btn_web_wide, false);
                        btnLink.setText(linkTitle);
                        btnLink.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                WebViewActivity.start(ListDetailActivity.this, link, false);
                            }
                        });
                        buttonContainer.addView(btnLink);
                    }

                    if (pdfUrl.length() > 0) {
                        // Determine if pdf already downloaded
                        Boolean pdfFilePresent = isPdfAvailable(pdfUrl);
                        // The label shows whether isPdfAvailable found a local copy, but a tap
                        // goes through pdfClickListener, which opens the URL in either case.
                        Button btnPdf = createButton(R.style.btn_event_caption, R.drawable.btn_pdf_square, false);
                        btnPdf.setTag(feedStorage.getWelvatorId());
                        btnPdf.setText(pdfFilePresent ? R.string.pdf_download_complete : R.string.download_pdf);
                        btnPdf.setOnClickListener(pdfClickListener);
                        buttonContainer.addView(btnPdf);
                    }
                }

                // The LinkedIn button is added after the link and PDF buttons, for any feed other
                // than congress.
                if(linkedInUrl.length() > 0) {
                    Button pLinkedInButton = createButton(R.style.btn_event_button, R.drawable.btn_blue_wide, false);
                    pLinkedInButton.setTag(feedStorage.getWelvatorId());
                    pLinkedInButton.setText(R.string.button_linked_in);
                    pLinkedInButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            WebViewActivity.start(ListDetailActivity.this, linkedInUrl, false);
                        }
                    });
                    buttonContainer.addView(pLinkedInButton);
                }
            }

            // initialize the sessies field
            if (getSelectedFeed() == Constants.JsonFeed.JsonFeedSessies) {
                // Session items also take the else branch above, so their speaker list comes after
                // any link, PDF and LinkedIn buttons.
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout sprekerContainer = (LinearLayout)inflater.inflate(R.layout.item_sprekerscontainer, null);

                // The sprekers field must hold a JSON array string; when the key is missing it is
                // "", which throws JSONException here, so no speaker list is added.
                JSONArray speakerArray = new JSONArray(speakers);
                // initialize the speakers here
                if (speakerArray.length() > 0) {
                        // Only SQLException is caught inside the loop, so a JSONException for one
                        // speaker ends the loop and the container is never added.
                        for (int i = 0; i < speakerArray.length(); ++i) {
                            try {
                                // Returns the row at once; its name, job title and image are
                                // filled later by database callbacks.
                                LinearLayout view = buildSpeakerItem(inflater, speakerArray, i);
                                if (view != null) {
                                    sprekerContainer.addView(view);
                                }
                            } catch (SQLException e) {
                                Log.e("ListDetailActivity", "SQLException: " + e.getMessage(), e);
                            }
                        }
                        // The container is added only when the array has at least one speaker.
                        buttonContainer.addView(sprekerContainer);
                    }


            } else if (getSelectedFeed() == Constants.JsonFeed.JsonFeedAios) {
            }
        }
        catch (JSONException e)
        {
            // Logged only: buttons added before the failure stay and the later ones are missing.
            Log.e("ListDetailActivity", "JSONException: " + e.getMessage(), e);
        }
        Log.e("ListDetailActivity", "initButtons end");
    }

    /**
     * Build a view for a speaker in the sessie
     */
    private LinearLayout buildSpeakerItem (final LayoutInflater inflater, final JSONArray speakers, final int position) throws JSONException, SQLException
    {
        // Get the speaker JsonObject
        final JSONObject speaker = speakers.getJSONObject(position);
        // The row is inflated with no parent; initButtons adds it to the speaker container.
        final LinearLayout view = (LinearLayout)inflater.inflate(R.layout.item_speaker, null);

        // find speaker in database and get image url
        FeedStorage feedItem = new FeedStorage();
        // The speaker is looked up as a Sprekers feed item by the id from the session JSON, with
        // congress id -1.
        feedItem.setFeedType(Constants.JsonFeed.JsonFeedSprekers);
        feedItem.setWelvatorId(speaker.getInt("id"));
        feedItem.setCongressId(-1);
        // The row is returned before this callback runs; if the lookup gives null, the row keeps
        // the empty text and image of its layout.
        DatabaseService.get(this, "nl.welvator.nva.db.ACTION_RETRIEVE_FEED_ITEM", feedItem, new DatabaseResultReceiver() {
            @Override
            public void resultReceived(Object result) {
                loadSpeakerImage((FeedStorage) result);
            }

            public void loadSpeakerImage(FeedStorage value) {
                // A speaker missing from the database keeps an empty row and no second lookup is
                // made.
                if (value != null) {
                    try {
                        // Parsed here and captured by the image callback below, which reads name
                        // and job_title from it.
                        final JSONObject json = new JSONObject(value.getFeedData());
                        Image imageItem = new Image();
                        imageItem.setFeedType(Constants.JsonFeed.JsonFeedSprekers);
                        imageItem.setPixelfarmid(value.getWelvatorId());
                        // A second lookup fetches the speaker's stored image, keyed by feed type
                        // and welvator id.
                        DatabaseService.get(ListDetailActivity.this, "nl.welvator.nva.db.ACTION_RETRIEVE_IMAGE", imageItem, new DatabaseResultReceiver() {

                            @Override
                            public void resultReceived(Object result) {
                                bindSpeakerInfo((Image) result);
                            }

                            public void bindSpeakerInfo(Image image) {
                                try {
                                    // Text is set in this image callback too, so name and job
                                    // title are only shown after the image lookup returns, with or
                                    // without an image.
                                    ImageView imageView = (ImageView) view.findViewById(R.id.item_speaker_image);
                                    // A speaker without a stored image is shown without one.
                                    if (image != null) {
                                        imageLoader.displayImage(image.getImagePath(), imageView);
                                    }

                                    final TextView nameView = (TextView) view.findViewById(R.id.item_speaker_name);
                                    final TextView jobTitleView = (TextView) view.findViewById(R.id.item_speaker_jobtitle);
                                    nameView.setText(json.getString("name"));
                                    jobTitleView.setText(json.getString("job_title"));
                                    ImageButton linkedInButton = (ImageButton) view.findViewById(R.id.speaker_linkedin_button);
                                    ImageButton pdfButton    = (ImageButton) view.findViewById(R.id.speaker_pdf_button);
                                    // Both speaker buttons are hidden with INVISIBLE, so they keep
                                    // their space in the row.
                                    linkedInButton.setVisibility(View.INVISIBLE);
                                    pdfButton.setVisibility(View.INVISIBLE);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Returned unfilled; see the callbacks above for when its content arrives.
        return view;
    }

    private LinearLayout buildLinkRow(FeedStorage item) {
        //Add link button
        Button btnLink = createButton(R.style.btn_event_caption, R.drawable.btn_web_square, false);
        // Uses the linkTitle field, which initButtons sets before it calls this method.
        btnLink.setText(linkTitle);
        btnLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebViewActivity.start(ListDetailActivity.this, link, false);
            }
        });

        // Determine if pdf already downloaded
        Boolean pdfFilePresent = isPdfAvailable(pdfUrl);
        // The pdf_square_right background makes createButton use the pdf_link padding; the false
        // flag leaves layout parameters to the row.
        Button btnPdf = createButton(R.style.btn_event_caption, R.drawable.btn_pdf_square_right, false);
        btnPdf.setTag(item.getWelvatorId());
        btnPdf.setText(pdfFilePresent ? R.string.pdf_download_complete : R.string.download_pdf);
        btnPdf.setOnClickListener(pdfClickListener);

        // The row fills the parent's width and wraps its height.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout linkLayout = new LinearLayout(this);
        linkLayout.setLayoutParams(layoutParams);
        linkLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The PDF button is added first, so it sits left of the link button.
        linkLayout.addView(btnPdf);
        linkLayout.addView(btnLink);
        return linkLayout;
    }

    private Button createProgrammaButton (final FeedStorage feed) {
        // Tagged with the congress welvator id, which the click handler reads back as an Integer
        // for the congressId extra.
        Button btnProgramma = createButton(R.style.btn_event_button, R.drawable.btn_blue_wide, true);
        btnProgramma.setTag(feed.getWelvatorId());
        btnProgramma.setText(R.string.button_programma);
        btnProgramma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), ListViewActivity.class);
                intent.putExtra("jsonfeed", Constants.JsonFeed.JsonFeedSessies);
                intent.putExtra("category", "Programma");
                intent.putExtra("congressId", (Integer)view.getTag());
                // isMultiDay is read when tapped, so it is the value from the last page buildHtml
                // built.
                intent.putExtra("isCongressMultiDay", isMultiDay);
                ListDetailActivity.this.startActivity(intent);
            }
        });
        return btnProgramma;
    }
    /*
     * EVENT FUNCTIONS
     */
    private void readIntentExtras() {
        // Needs an intent with extras, as start builds; with none, extras is null and this method
        // throws.
        Bundle extras = getIntent().getExtras();
        category = extras.getString("category");
        // -1 means no icon; setupHeader checks for it.
        thumbResId = extras.getInt("thumb", -1);
        // The feed type arrives as a serialised extra and decides which queries, page layout and
        // buttons the screen uses.
        setSelectedFeed((Constants.JsonFeed) extras.get("jsonfeed"));
        // itemId and congressId default to -1 when absent.
        itemId = extras.getInt("itemId", -1);
        congressId = extras.getInt("congressId", -1);
        final String color = extras.getString("sectionColor");
        // Default header colour, replaced when a sectionColor extra is given. A string that
        // Color.parseColor cannot parse keeps the default.
        sectionColor = Color.parseColor("#1B75DB");
        if(color != null) {
            try {
                sectionColor = Color.parseColor(extras.getString("sectionColor"));
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                Log.e("ListDetailActivity", "Color: " + e.getMessage(), e);
            }
        }
        // Defaults to false, which hides the back button.
        loginValid = extras.getBoolean("loginValid", false);
    }

    private void loadData() {
        Log.e("ListDetailActivity", "loadData ");
        // The item is looked up by feed type, item id and congress id.
        FeedStorage feedQuery = new FeedStorage();
        feedQuery.setFeedType(getSelectedFeed());
        feedQuery.setWelvatorId(itemId);
        feedQuery.setCongressId(congressId);
        DatabaseService.get(this, "nl.welvator.nva.db.ACTION_RETRIEVE_FEED_ITEM", feedQuery, new DatabaseResultReceiver() {
            @Override
            public void resultReceived(Object result) {
                onFeedLoaded((FeedStorage) result);
            }

            public void onFeedLoaded(FeedStorage item) {
                // Stored in the field first, because buildHtml, initButtons and the listeners all
                // read feedStorage.
                feedStorage = item;
                try {
                    // A null item means nothing was found for the query.
                    if (feedStorage != null) {
                        final String baseUrl = getResources().getString(R.string.base_url);
                        JSONObject feed = new JSONObject(feedStorage.getFeedData());
                        // A one-element array so the inner callback can replace the page text
                        // while the variable stays final; it starts as the trimmed content, or ""
                        // without that key.
                        final String[] htmlData = { feed.has("content") ? feed.getString("content").trim() : "" };
                        Image imageItem = new Image();
                        imageItem.setFeedType(getSelectedFeed());
                        imageItem.setPixelfarmid(itemId);
                        // The item image is looked up by feed type and item id, and buildHtml runs
                        // when it returns, null or not.
                        DatabaseService.get(ListDetailActivity.this, "nl.welvator.nva.db.ACTION_RETRIEVE_IMAGE", imageItem, new DatabaseResultReceiver() {

                            @Override
                            public void resultReceived(Object result) {
                                buildHtml((Image) result);
                            }

                            public void buildHtml(Image image) {
                                // Used only for vacancy and news items, as the date line.
                                Date lastModified = feedStorage.getLastModified();
                                try {
                                    JSONObject json = new JSONObject(feedStorage.getFeedData());
                                    // Vacancy, news, congress and session items get a date line
                                    // and a title above the content; registration items get only
                                    // their content, and any other feed keeps the trimmed content
                                    // as is.
                                    if (getSelectedFeed() == Constants.JsonFeed.JsonFeedVacatures || getSelectedFeed() == Constants.JsonFeed.JsonFeedNieuws || getSelectedFeed() == Constants.JsonFeed.JsonFeedCongres || getSelectedFeed() == Constants.JsonFeed.JsonFeedSessies) {
                                        if (getSelectedFeed() == Constants.JsonFeed.JsonFeedCongres || getSelectedFeed() == Constants.JsonFeed.JsonFeedSessies) {
                                            String date = json.has("date") ? json.getString("date") : "";
                                            String start = json.has("startTime") ? json.getString("startTime") : "";
                                            String end = json.has("endTime") ? json.getString("endTime") : "";

                                            // All three fields are parsed with DATETIMEZONEFORMAT;
                                            // a text it cannot parse throws ParseException, and
                                            // the page is never loaded.
                                            String shortDate = date.equals("") ? "" : Constants.DATEFORMAT.format(Constants.DATETIMEZONEFORMAT.parse(date));
                                            String startTime = start.equals("") ? "--:--" : Constants.DATETIMEFORMAT.format(Constants.DATETIMEZONEFORMAT.parse(start));
                                            String endTime = end.equals("") ? "--:--" : Constants.DATETIMEFORMAT.format(Constants.DATETIMEZONEFORMAT.parse(end));

                                            // null marks a missing start or end time for the
                                            // single-day check below.
                                            Date dtStart = start.equals("") ? null : Constants.DATETIMEZONEFORMAT.parse(start);
                                            Date dtEnd = end.equals("") ? null : Constants.DATETIMEZONEFORMAT.parse(end);
                                            // Start and end with the same month and day-of-month
                                            // count as a single day, so only the times are shown
                                            // and isMultiDay is false. Any other pair shows a
                                            // "start - end" date range and sets isMultiDay to
                                            // true. A missing start or end keeps the date and the
                                            // placeholders, and the programme shows its dates.
                                            if (dtStart == null || dtEnd == null) {
                                                isMultiDay = true;
                                            } else if (dtStart.getMonth() == dtEnd.getMonth()) {
                                                if (dtStart.getDate() == dtEnd.getDate()) {
                                                    startTime = start.equals("") ? "--:--" : Constants.TIMEFORMAT.format(dtStart);
                                                    endTime = end.equals("") ? "--:--" : Constants.TIMEFORMAT.format(dtEnd);
                                                    isMultiDay = false;
                                                } else {
                                                    shortDate = date.equals("") ? "" : Constants.DATEFORMAT.format(dtStart) + " - " + Constants.DATEFORMAT.format(dtEnd);
                                                    isMultiDay = true;
                                                }
                                            } else {
                                                shortDate = date.equals("") ? "" : Constants.DATEFORMAT.format(dtStart) + " - " + Constants.DATEFORMAT.format(dtEnd);
                                                isMultiDay = true;
                                            }

                                            // Congresses show the city key and sessions the room
                                            // key; a missing key throws JSONException, which stops
                                            // the page from loading.
                                            String location = getSelectedFeed() == Constants.JsonFeed.JsonFeedCongres ? json.getString("city") : json.getString("room");
                                            // The trimmed content becomes the last part, after
                                            // date, title, start, end and location.
                                            htmlData[0] = String.format(
                                                    "<h4 class='dateText'>%1$s</h4>" +
                                                            "<h1 class='itemTitle'>%2$s</h1>" +
                                                            "<div class='congressRule'><div class='congress green'>Aanvang: <span class='bold'>%3$s uur</span></div></div>" +
                                                            "<div class='congressRule'><div class='congress blue'>Eind: <span class='bold'>%4$s uur</span></div></div>" +
                                                            "<div class='congressRule'><div class='congress grey'><span class='locationTitle'>Locatie:</span> <span class='locationValue bold'>%5$s</span></div></div>" +
                                                            "<div class='congressContent'>%6$s</div>",
                                                    shortDate, feedStorage.getTitle(), startTime, endTime, location, htmlData[0]);
                                        } else {
                                            // Needs a content key; unlike the start value it is
                                            // not trimmed, and without the key JSONException ends
                                            // buildHtml before anything loads.
                                            htmlData[0] = String.format(
                                                    "<h4 class='dateText'>%1$s</h4><h1 class='itemTitle'>%2$s</h1>%3$s",
                                                    Constants.DATETIMEFORMAT.format(lastModified),
                                                    feedStorage.getTitle(),
                                                    json.getString("content"));
                                        }
                                    }
                                    // Registration items show only their content.
                                    if (getSelectedFeed() == Constants.JsonFeed.JsonFeedRegistratie) {
                                        htmlData[0] = String.format("%1$s", json.getString("content"));
                                    }

                                    // The image is inlined as a base64 data URI, so the page needs
                                    // no file access for it. loadImageSync blocks the calling
                                    // thread until the bitmap is available.
                                    // An image that can't be loaded is left out, as a missing one is.
                                    Bitmap bitmap = image == null ? null : imageLoader.loadImageSync(image.getImagePath());
                                    // With no bitmap the body is only wrapped in contentcontainer,
                                    // so a speaker item then also has no speaker header.
                                    if(bitmap != null) {
                                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                        // PNG is lossless, so the 100 quality value has no effect
                                        // on the result.
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

                                        // The compressed bytes go to the Image model for base64
                                        // encoding and are put inline into the src attribute
                                        // below.
                                        final String base64String = image.getImageDataBase64(stream.toByteArray());
                                        // Speaker items get a 54px square image with the fixed
                                        // SPREKER heading and the speaker's name; a missing name
                                        // key throws JSONException and the page does not load.
                                        if (getSelectedFeed() == Constants.JsonFeed.JsonFeedSprekers) {
                                            htmlData[0] = String.format("<div class='speakerHeader'><img class='speakerImage' src='data:image/png;base64,%1$s' style='width:54px;height:54px;'/><div class='speakerHeaderContent'><h4 class='speakerSubTitle'>SPREKER</h4><h1 class='speakerName'>%2$s</h1></div></div><div class='speakerContent'>%3$s</div>", base64String, json.getString("name"), htmlData[0]);
                                        } else {
                                            // Other feeds put the image as a header above the
                                            // content in contentcontainer.
                                            htmlData[0] = String.format("<img class='headerImage' src='data:image/jpeg;base64,%1$s'/><div class='contentcontainer'>%2$s</div>", base64String, htmlData[0]);
                                        }
                                    } else{
                                        htmlData[0] = String.format("<div class='contentcontainer'>%1$s</div>", htmlData[0]);
                                    }

                                    // The html_data resource is a format template with one slot
                                    // where the built body goes.
                                    htmlData[0] = String.format(getResources().getString(R.string.html_data), htmlData[0]);
                                    // Relative URLs in the template or content resolve against
                                    // base_url.
                                    webView.loadDataWithBaseURL(baseUrl, htmlData[0], "text/html", "utf-8", null);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // With no item, a loading text is shown only while the background service
                        // runs and this feed is not in the updated list; otherwise the page is
                        // left empty.
                        if(ContentHelper.isBackgroundServiceActive() && !ContentHelper.getUpdatedFeeds().contains(getSelectedFeed())) {
                            webView.loadData("<h4 class='speakerSubTitle'>Gegevens worden geladen</h4>", "text/html", "utf-8");
                        } else {
                            webView.loadData("", "text/html", "utf-8");
                        }
                    }
                } catch (JSONException e) {
                    Log.e("ListDetailActivity", "JSONException: " + e.getMessage(), e);
                }
                // Buttons are built only for a found item; a JSONException above is logged and
                // still lets initButtons run.
                if (feedStorage != null) {
                    initButtons(feedStorage);
                }

            }
        });
    }

    /**
     * Create a button with the given text style and background
     * @param textStyle text appearance style
     * @param backgroundResId background drawable, also determines gravity and padding
     * @param fill whether to apply full-width layout params with margins
     */
    private Button createButton(final int textStyle, final int backgroundResId, boolean fill) {
        // These params, with margins from resources, are used only when fill is true.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(getResources().getDimensionPixelSize(R.dimen.button_margin_left),
                getResources().getDimensionPixelSize(R.dimen.button_margin_top),
                getResources().getDimensionPixelSize(R.dimen.button_margin_right),
                getResources().getDimensionPixelSize(R.dimen.button_margin_bottom));

        // Each button gets the app typeface here, since it is created after applyCustomFont ran in
        // onCreate.
        Button button = new Button(this);
        button.setTypeface(ContentHelper.getTypeFace(this));
        button.setBackgroundResource(backgroundResId);
        button.setTextAppearance(this, textStyle);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        // The wide web and square PDF backgrounds get left-centred text and PDF padding; the
        // paired right PDF button gets its own padding set; any other background keeps the default
        // gravity with the standard padding.
        if (backgroundResId == R.drawable.btn_web_wide || backgroundResId == R.drawable.btn_pdf_square) {
            button.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
            button.setPadding(getResources().getDimensionPixelSize(R.dimen.button_padding_left_pdf),
                    getResources().getDimensionPixelSize(R.dimen.button_padding_top_pdf),
                    getResources().getDimensionPixelSize(R.dimen.button_padding_right_pdf),
                    getResources().getDimensionPixelSize(R.dimen.button_padding_bottom_pdf));
        } else if (backgroundResId == R.drawable.btn_pdf_square_right) {
            button.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
            button.setPadding(getResources().getDimensionPixelSize(R.dimen.button_padding_left_pdf_link),
                    getResources().getDimensionPixelSize(R.dimen.button_padding_top_pdf_link),
                    getResources().getDimensionPixelSize(R.dimen.button_padding_right_pdf_link),
                    getResources().getDimensionPixelSize(R.dimen.button_padding_bottom_pdf_link));
        } else {
            button.setPadding(getResources().getDimensionPixelSize(R.dimen.button_padding_left),
                    getResources().getDimensionPixelSize(R.dimen.button_padding_top),
                    getResources().getDimensionPixelSize(R.dimen.button_padding_right),
                    getResources().getDimensionPixelSize(R.dimen.button_padding_bottom));
        }

        // With fill false no params are set, so the parent applies its defaults, which is how the
        // buttons in buildLinkRow stay side by side.
        if (fill) {
            button.setLayoutParams(buttonParams);
        }
        return button;
    }

    /**
     * The tag must be the congress FeedStorage. Its welvator id is passed on as the congressId
     * for the speaker list.
     */
    private View.OnClickListener speakersClickListener = new View.OnClickListener() {
        // Opens the virtual speakers list titled Sprekers for this congress.
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(view.getContext(), ListViewActivity.class);
            // The cast needs the tag set in initButtons; a button without a FeedStorage tag would
            // throw here.
            final FeedStorage item = ((FeedStorage) view.getTag());
            intent.putExtra("jsonfeed", Constants.JsonFeed.JsonFeedVirtualSpeakers);
            intent.putExtra("category", "Sprekers");
            intent.putExtra("congressId", item.getWelvatorId());
            ListDetailActivity.this.startActivity(intent);
        }
    };

    /**
     * Opens a calendar editor prefilled with this congress's times, title and city.
     */
    private View.OnClickListener calendarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Any failure, such as a missing key, a time that does not parse, or no app for the
            // intent, is caught and logged and nothing opens.
            try {
                FeedStorage item = ((FeedStorage) view.getTag());
                JSONObject feed = new JSONObject(item.getFeedData());
                // ACTION_EDIT with the calendar event MIME type asks a calendar app to create a
                // new event from the extras.
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setType("vnd.android.cursor.item/event");
                // Times are sent as epoch milliseconds from Date.getTime, parsed with
                // DATETIMEZONEFORMAT like the page dates.
                long startTime = Constants.DATETIMEZONEFORMAT.parse(feed.getString("startTime")).getTime();
                intent.putExtra("beginTime", startTime);
                intent.putExtra("allDay", false);
                long endTime = Constants.DATETIMEZONEFORMAT.parse(feed.getString("endTime")).getTime();
                intent.putExtra("endTime", endTime);
                intent.putExtra("title", item.getTitle());
                intent.putExtra("eventLocation", feed.getString("city"));
                ListDetailActivity.this.startActivity(intent);
            } catch (Exception e) {
                // The user sees nothing when this happens; it is only logged.
                Log.e("ListDetailActivity", "Exception: " + e.getMessage(), e);
            }
        }
    };


    /**
     * Shared by the PDF buttons of non-congress items; it opens the URL whether or not a local
     * copy was found.
     */
    private View.OnClickListener pdfClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) {
            // pdfUrl is read when tapped, so it is the value from the last initButtons.
            WebViewActivity.start(ListDetailActivity.this, pdfUrl, true);
        }
    };

    /*
     * PDF FUNCTIONS
     */

    /**
     * Check if the pdf is available
     * @param pdfUrlString the string url of the pdf to check
     * @return true if pdf is found locally, false if not found
     */
    private Boolean isPdfAvailable(String pdfUrlString) {
        // Any exception, including an index error from an empty split, makes the result false.
        Boolean available;
        try {
            // The file name is the last path segment. For example, a URL ending in
            // /docs/report.pdf gives report.pdf; a URL of only slashes splits to an empty array
            // and throws, which the catch turns into false.
            String[] parts = pdfUrlString.split("/");
            String pdfFileName = parts[parts.length - 1];
            // First checks a folder named after the package on external storage.
            pdfFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getPackageName() + "/" + pdfFileName);
            if (!pdfFile.exists()) {
                // If that file is missing, a private-files copy of the same name is copied to
                // temp.pdf; null comes back when none exists.
                pdfFile = copyPdfToTemp(pdfFileName);
            }
            // True only when a file was found or copied; pdfFile keeps that file for later.
            available = pdfFile != null && pdfFile.exists() ? true : false;
        } catch (Exception e) {
            // The exception is logged and the caller gets false, so the label reads as not
            // downloaded.
            Log.e("ListDetailActivity", "checkPDFLocation Exception: " + e);
            available = false;
        }
        return available;
    }

    /**
     * Copy the pdf from the app's private files to a private temp.pdf
     *
     * @param pdfName name of the file in the app's private files
     */
    private File copyPdfToTemp(final String pdfName) {
        // Stays null unless every copy step succeeds, so any failure returns null.
        File tempFile = null;
        try {
            // Opens pdfName in the app's private files and throws FileNotFoundException when it is
            // not there.
            FileInputStream is = openFileInput(pdfName);
            String path = getFilesDir() + "/" + "temp.pdf";
            // MODE_PRIVATE overwrites, so each call replaces the previous temp.pdf.
            FileOutputStream outputStream = openFileOutput("temp.pdf", MODE_PRIVATE);

            copyStream(is, outputStream);

            outputStream.flush();
            outputStream.close();
            is.close();

            // Points at the temp.pdf just written; path was built from getFilesDir, where
            // openFileOutput writes.
            tempFile = new File(path);
        } catch (FileNotFoundException e) {
            // A missing source file is the normal not-downloaded case, so it is only a warning.
            Log.w("ListDetailActivity", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.e("ListDetailActivity", "IOException: " + e.getMessage(), e);
        }
        return tempFile;
    }

    /**
     * Copy the input stream to the output file
     *
     * @param inputStream
     * @param outputStream
     * @throws IOException
     */
    private void copyStream(InputStream inputStream, FileOutputStream outputStream) throws IOException {
        // Copies until read returns -1 at end of stream; closing both streams is left to the
        // caller.
        int read = 0;
        // With an 8-byte buffer a 20-byte file is copied in three writes of 8, 8 and 4 bytes.
        final byte[] buffer = new byte[8];
        // Only the bytes actually read are written, so a short last chunk carries no stale buffer
        // data.
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
    }

    /**
     * Start a ListDetailActivity for a single feed item
     * @param feedId feed the item belongs to
     * @param category for the header bar
     * @param resId drawable for the title bar
     */
    public static void start(final Context context, final Constants.JsonFeed feedId, final String category, final int resId, final int itemId, final int congressId, final String sectionColor, final boolean loginValid) {
        // The extra keys must match the ones readIntentExtras reads: itemId, jsonfeed, category,
        // thumb, congressId, sectionColor and loginValid. A resId of -1 shows no header icon.
        Intent intent = new Intent(context, ListDetailActivity.class);
        intent.putExtra("itemId", itemId);
        intent.putExtra("jsonfeed", feedId);
        intent.putExtra("category", category);
        intent.putExtra("thumb", resId);
        intent.putExtra("congressId", congressId);
        intent.putExtra("sectionColor", sectionColor);
        intent.putExtra("loginValid", loginValid);
        context.startActivity(intent);
    }
}
