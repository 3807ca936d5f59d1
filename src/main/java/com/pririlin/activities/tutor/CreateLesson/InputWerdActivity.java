/*
 * Collects a recitation range (start sura and ayah, end sura and ayah) plus an optional grade and
 * remarks, and hands it back to the caller as a Werd. Each of the four range fields is filled by
 * launching a picker for a result, and onActivityResult writes the returned text into the matching
 * TextView, clearing dependent fields that a new choice may invalidate. Request codes tie each
 * picker to its field: 1 and 2 for start and end sura, 3 and 4 for start and end ayah, and 5 for
 * voice input. The TextViews themselves hold the state, so every check and submit parses their
 * text back into numbers. Submitting marks empty fields and returns the Werd only when all four
 * are filled; leaving with any of them filled asks for confirmation first.
 */
package com.pririlin.activities.tutor.CreateLesson;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririlin.R;
import com.pririlin.activities.CommonActivity;
import com.pririlin.data.model.Werd;
import com.pririlin.util.ArabicUtils;
import com.pririlin.util.QuranText;

import info.hoang8f.android.segmented.SegmentedGroup;

/**
 * Activity to input werd
 *
 */
public class InputWerdActivity extends CommonActivity
        implements RadioGroup.OnCheckedChangeListener {

    private final String logTag = "InputWerdActivity";

    private RelativeLayout fromSuraLayout;
    private RelativeLayout fromAyahLayout;
    private RelativeLayout toSuraLayout;
    private RelativeLayout toAyahLayout;

    private TextView fromSuraTextView;
    private TextView fromAyahTextView;
    private TextView toSuraTextView;
    private TextView toAyahTextView;
    private EditText remarksEditText;

    private TextView fromSuraErrorView;
    private TextView fromAyahErrorView;
    private TextView toSuraErrorView;
    private TextView toAyahErrorView;
    private TextView errorMessageTextView;

    private LinearLayout gradeLayout;

    private SegmentedGroup gradeSegmented;
    /**
     * Grade sent with the Werd, kept in step with the segmented control by onCheckedChanged; it
     * stays empty when no grade or the none option is chosen.
     */
    private String selectedGrade = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_werd);

        final String lessonTitle = getIntent().getStringExtra("LESSON_TITLE");
        // When present, WERD prefills every field below; IS_NEXT_LESSON defaults to false, so the
        // grade section is shown unless the caller asks otherwise.
        Werd passedWerd = (Werd) getIntent().getSerializableExtra("WERD");
        boolean isNextLesson = getIntent().getBooleanExtra("IS_NEXT_LESSON", false);

        setTitle(lessonTitle);

        fromSuraTextView = (TextView) findViewById(R.id.fromSuraTextView);
        fromSuraErrorView = (TextView) findViewById(R.id.fromSuraError);

        fromSuraLayout = (RelativeLayout) findViewById(R.id.fromSuraLayout);
        fromSuraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Old error marks are cleared before any picker opens and come back only on the
                // next failed submit.
                hideErrors();
                Intent intent = new Intent(getApplicationContext(), SuraGridView.class);
                // Request code 1 is handled in onActivityResult, which also copies the chosen sura
                // into the end sura and clears both ayahs.
                startActivityForResult(intent, 1);
            }
        });

        fromAyahTextView = (TextView) findViewById(R.id.fromAyahTextView);
        fromAyahErrorView = (TextView) findViewById(R.id.fromAyahError);

        fromAyahLayout = (RelativeLayout) findViewById(R.id.fromAyahLayout);
        fromAyahLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideErrors();

                // An ayah can only be picked once its sura is set, because the grid size comes
                // from that sura's ayah count; with no sura the tap does nothing.
                if (!fromSuraTextView.getText().toString().isEmpty()) {
                    int suraNumber = parseSuraNumber(fromSuraTextView);
                    int ayahCount = QuranText.getAyahCount(suraNumber);

                    Intent intent = new Intent(getApplicationContext(), AyahGridView.class);
                    intent.putExtra("AYAH_COUNT_GRID", ayahCount);
                    intent.putExtra("STARTING_NUMBER", 1);
                    startActivityForResult(intent, 3);
                }
            }
        });

        toSuraTextView = (TextView) findViewById(R.id.toSuraTextView);
        toSuraErrorView = (TextView) findViewById(R.id.toSuraError);

        toSuraLayout = (RelativeLayout) findViewById(R.id.toSuraLayout);
        toSuraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideErrors();

                Intent intent = new Intent(getApplicationContext(), SuraGridView.class);

                // When a start sura exists it is passed to the sura grid as STARTING_NUMBER;
                // without one no such extra is sent.
                if (!fromSuraTextView.getText().toString().isEmpty()) {
                    int fromSura = parseSuraNumber(fromSuraTextView);
                    intent.putExtra("STARTING_NUMBER", fromSura);
                }

                startActivityForResult(intent, 2);
            }
        });

        toAyahTextView = (TextView) findViewById(R.id.toAyahTextView);
        toAyahErrorView = (TextView) findViewById(R.id.toAyahError);

        toAyahLayout = (RelativeLayout) findViewById(R.id.toAyahLayout);
        toAyahLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideErrors();

                if (!toSuraTextView.getText().toString().isEmpty()) {
                    int suraNumber = parseSuraNumber(toSuraTextView);
                    int ayahCount = QuranText.getAyahCount(suraNumber);
                    int fromAyah = 1;

                    // Within a single sura the end ayah grid starts at the chosen start ayah,
                    // otherwise at 1; for example, start sura 2 ayah 5 with end sura 2 gives a
                    // grid starting at 5.
                    if (isSameSura() && !fromAyahTextView.getText().toString().isEmpty()) {
                        fromAyah = Integer.valueOf(fromAyahTextView.getText().toString());
                    }

                    Intent intent = new Intent(getApplicationContext(), AyahGridView.class);
                    intent.putExtra("AYAH_COUNT_GRID", ayahCount);
                    intent.putExtra("STARTING_NUMBER", fromAyah);
                    startActivityForResult(intent, 4);
                }
            }
        });

        errorMessageTextView = (TextView) findViewById(R.id.errorMessageTextView);
        gradeLayout = (LinearLayout) findViewById(R.id.gradeLayout);

        // The grade section is hidden for a next lesson, so selectedGrade stays empty there unless
        // a prefilled werd sets it.
        if (isNextLesson) {
            gradeLayout.setVisibility(View.GONE);
        }
        else {
            gradeLayout.setVisibility(View.VISIBLE);
        }

        gradeSegmented = (SegmentedGroup) findViewById(R.id.gradeSegmented);
        // Registered before the prefill below, so checking a radio button there also sets
        // selectedGrade through onCheckedChanged.
        gradeSegmented.setOnCheckedChangeListener(this);

        remarksEditText = (EditText) findViewById(R.id.remarks);

        if (passedWerd != null) {
            fromSuraTextView.setText(
                    QuranText.getNumberedSuraName(getApplicationContext(), passedWerd.fromSurah));

            fromAyahTextView.setText(
                    ArabicUtils.formatNumber(passedWerd.fromAyah));

            toSuraTextView.setText(
                    QuranText.getNumberedSuraName(getApplicationContext(), passedWerd.toSurah));

            toAyahTextView.setText(
                    ArabicUtils.formatNumber(passedWerd.toAyah));

            remarksEditText.setText(passedWerd.remarks);

            String grade = passedWerd.grade;

            // A grade that matches none of the three strings, including an empty one, selects the
            // none option.
            if (grade.equals(getString(R.string.good_grade))) {
                ((RadioButton) findViewById(R.id.goodRadioButton)).setChecked(true);
            }
            else if (grade.equals(getString(R.string.very_good_grade))) {
                ((RadioButton) findViewById(R.id.veryGoodRadioButton)).setChecked(true);
            }
            else if (grade.equals(getString(R.string.excellent_grade))) {
                ((RadioButton) findViewById(R.id.excellentRadioButton)).setChecked(true);
            }
            else {
                ((RadioButton) findViewById(R.id.noneRadioButton)).setChecked(true);
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.excellentRadioButton:
                selectedGrade = getString(R.string.excellent_grade);
                break;
            case R.id.goodRadioButton:
                selectedGrade = getString(R.string.good_grade);
                break;
            case R.id.noneRadioButton:
                selectedGrade = "";
                break;
            case R.id.veryGoodRadioButton:
                selectedGrade = getString(R.string.very_good_grade);
                break;
            // Any unexpected id clears the grade, the same as the none option.
            default:
                selectedGrade = "";
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_input_lesson, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home button goes through the same confirmation as the back key.
        if (id == android.R.id.home) {
            confirmExit();
            return true;
        }

        if (id == R.id.action_submit) {
            Werd werd = new Werd();

            // Each empty field gets its own error mark plus the shared message; the Werd is still
            // built from the filled fields but is only returned further down.
            if (!fromSuraTextView.getText().toString().isEmpty()) {
                werd.fromSurah = parseSuraNumber(fromSuraTextView);
            }
            else {
                fromSuraErrorView.setVisibility(View.VISIBLE);
                errorMessageTextView.setVisibility(View.VISIBLE);
            }

            if (!fromAyahTextView.getText().toString().isEmpty()) {
                werd.fromAyah = Integer.valueOf(fromAyahTextView.getText().toString());
            }
            else {
                fromAyahErrorView.setVisibility(View.VISIBLE);
                errorMessageTextView.setVisibility(View.VISIBLE);
            }

            if (!toSuraTextView.getText().toString().isEmpty()) {
                werd.toSurah = parseSuraNumber(toSuraTextView);
            }
            else {
                toSuraErrorView.setVisibility(View.VISIBLE);
                errorMessageTextView.setVisibility(View.VISIBLE);
            }

            if (!toAyahTextView.getText().toString().isEmpty()) {
                werd.toAyah = Integer.valueOf(toAyahTextView.getText().toString());
            }
            else {
                toAyahErrorView.setVisibility(View.VISIBLE);
                errorMessageTextView.setVisibility(View.VISIBLE);
            }

            werd.setGrade(selectedGrade);
            werd.setRemarks(remarksEditText.getText().toString());

            // Only the four range fields are required; grade and remarks are optional. If any
            // range field is empty the activity stays open with its error marks shown.
            if (countFilledFields() == 4) {
                Intent intent = new Intent();
                intent.putExtra("WERD", werd);

                setResult(RESULT_OK, intent);
                finish();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when both suras are set and their leading numbers are equal; an empty field yields
     * false before any parsing.
     */
    private boolean isSameSura() {
        return !fromSuraTextView.getText().toString().isEmpty() &&
                !toSuraTextView.getText().toString().isEmpty()
                && parseSuraNumber(fromSuraTextView) == parseSuraNumber(toSuraTextView);
    }

    /**
     * Takes the text before the first period as the number, so "12.X" yields 12; the text must
     * start with digits or Integer.valueOf throws NumberFormatException.
     */
    private static int parseSuraNumber(TextView textView) {
        return Integer.valueOf(textView.getText().toString().split("\\.")[0]);
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled pickers leave the form unchanged. Pickers 1 to 4 return their choice as text
        // under WERD_ENTRIES.
        if (resultCode == RESULT_OK) {
            String result = data.getStringExtra("WERD_ENTRIES");

            switch (requestCode) {
                case 1:
                    // A new start sura also becomes the end sura, and both ayahs are cleared
                    // because the old ayah numbers may not exist in the new sura.
                    fromSuraTextView.setText(result);
                    fromAyahTextView.setText("");
                    toSuraTextView.setText(result);
                    toAyahTextView.setText("");
                    break;

                case 2:
                    // A new end sura clears only the end ayah.
                    toSuraTextView.setText(result);
                    toAyahTextView.setText("");
                    break;

                case 3:
                    fromAyahTextView.setText(result);

                    // Within one sura an end ayah before the new start ayah is cleared: after
                    // choosing start 10, an end of 5 is removed while an end of 12 is kept.
                    if (!toAyahTextView.getText().toString().isEmpty() && isSameSura()) {
                        int to = Integer.valueOf(toAyahTextView.getText().toString());
                        int from = Integer.valueOf(fromAyahTextView.getText().toString());

                        if (to < from) {
                            toAyahTextView.setText("");
                        }
                    }

                    break;

                case 4:
                    toAyahTextView.setText(result);
                    break;

                case 5:
                    String fromSura = data.getStringExtra("VOICE_FROM_SURA");
                    String toSura = data.getStringExtra("VOICE_TO_SURA");
                    int fromAyah = data.getIntExtra("VOICE_FROM_AYAH", -1);
                    int toAyah = data.getIntExtra("VOICE_TO_AYAH", -1);

                    // Voice values apply only when both ayahs came back positive; the -1 default
                    // marks a missing extra, so a partial result leaves the form untouched.
                    if (fromAyah > 0 && toAyah > 0) {
                        fromSuraTextView.setText(fromSura);
                        fromAyahTextView.setText(String.format(getString(R.string.ayah_selection), fromAyah));
                        toSuraTextView.setText(toSura);
                        toAyahTextView.setText(String.format(getString(R.string.ayah_selection), toAyah));
                    }

                    break;
            }
        }
    }

    private void confirmExit() {
        // Remarks and grade are not counted, so a form holding only those closes without a prompt.
        if (countFilledFields() == 0) {
            finish();
        }
        else {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        // Yes closes the activity; No only dismisses the dialog and keeps the
                        // form.
                        case DialogInterface.BUTTON_POSITIVE:
                            finish();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(getString(R.string.prompt_confirm_lesson_exit))
                    .setPositiveButton(getString(R.string.prompt_yes), dialogClickListener)
                    .setNegativeButton(getString(R.string.prompt_no), dialogClickListener)
                    .show();
        }
    }

    /**
     * Counts the range fields that have text, from 0 to 4; exit confirmation and submit both rely
     * on it.
     */
    private int countFilledFields() {
        int filledCount = 0;

        if (!fromSuraTextView.getText().toString().isEmpty()) {
            filledCount++;
        }

        if (!fromAyahTextView.getText().toString().isEmpty()) {
            filledCount++;
        }

        if (!toSuraTextView.getText().toString().isEmpty()) {
            filledCount++;
        }

        if (!toAyahTextView.getText().toString().isEmpty()) {
            filledCount++;
        }

        return filledCount;
    }

    /**
     * Opens voice input under request code 5, whose result fills all four range fields at once in
     * onActivityResult.
     */
    public void voiceInputOnClick(View view) {
        Intent intent = new Intent(getApplicationContext(), VoiceLessonActivity.class);
        startActivityForResult(intent, 5);
    }

    public final void hideErrors() {
        // Dropping focus from the remarks box before a picker opens or a field is re-chosen.
        remarksEditText.clearFocus();

        errorMessageTextView.setVisibility(View.GONE);
        fromSuraErrorView.setVisibility(View.GONE);
        fromAyahErrorView.setVisibility(View.GONE);
        toSuraErrorView.setVisibility(View.GONE);
        toAyahErrorView.setVisibility(View.GONE);
    }
}
