/*
 * Runs Android speech recognition in Arabic to let a tutor speak a Quran range, then hands the
 * chosen range back as an activity result. onCreate checks the microphone permission and calls
 * startRecognition; the RecognitionHandler callbacks then drive the screen. Each candidate
 * transcription is cleaned by applyDictionary, parsed into a VoiceInput, and its spoken sura names
 * are fuzzy-matched by findBestSuraMatch. The best candidate is put into the result intent, or
 * showError runs instead. The speechRecognizer field and the voiceView state and isStarted fields
 * are shared between these paths, and showError resets them so that a tap can start listening
 * again.
 */
package com.pririlin.activities.tutor.CreateLesson;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pririlin.R;
import com.pririlin.data.model.VoiceInput;
import com.pririlin.util.FeedbackSubmitter;
import com.pririlin.util.QuranText;
import com.pririlin.widgets.VoiceView;

import java.util.ArrayList;

public class VoiceLessonActivity extends AppCompatActivity {

    /**
     * Request code for the RECORD_AUDIO runtime permission, checked again in
     * onRequestPermissionsResult.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final int permissionRequestCode = 1;
    /**
     * Request code used when the app's system settings page is opened after a permanent denial.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final int settingsRequestCode = 2;
    private final String logTag = "VoiceLesson";
    LinearLayout errorLayout;
    TextView speakNowTextView;
    VoiceView voiceView;
    private TextView errorTextView;
    private LinearLayout helpLayout;
    private SpeechRecognizer speechRecognizer;
    private Intent recognizerIntent;

    /**
     * Wires the views and then starts listening at once if the microphone permission is already
     * held; otherwise listening waits for onRequestPermissionsResult.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_lesson);

        helpLayout = (LinearLayout) findViewById(R.id.help_layout);
        errorLayout = (LinearLayout) findViewById(R.id.error_layout);
        errorTextView = (TextView) findViewById(R.id.error_text_view);
        speakNowTextView = (TextView) findViewById(R.id.speak_now_text_view);
        voiceView = (VoiceView) findViewById(R.id.voice_view);
        // state is set to 1 in onReadyForSpeech and to 0 in showError, and isStarted is set by
        // startRecognition, so taps are ignored from the start of a session until an error resets
        // the view.
        voiceView.setOnClickListener(v -> {
            // only start when the view is neither listening nor already started
            if (voiceView.state != 1 && !voiceView.isStarted)
                startRecognition();
        });

        TextView hint1TextView = (TextView) findViewById(R.id.hint1_text_view);
        // The two numbers are formatted into the hint string's placeholders.
        hint1TextView.setText(String.format(getString(R.string.voice_input_hint1), 20, 30));

        TextView hint2TextView = (TextView) findViewById(R.id.hint2_text_view);
        hint2TextView.setText(String.format(getString(R.string.voice_input_hint2), 15, 10));

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    permissionRequestCode);
        } else {
            startRecognition();
        }
    }

    /**
     * Toggles the help panel between visible and gone; the public (View) signature is the form a
     * layout's onClick attribute requires.
     */
    public void onHelpClicked(View view) {
        if (helpLayout.getVisibility() == View.VISIBLE)
            helpLayout.setVisibility(View.GONE);
        else
            helpLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Releases the recognizer when the screen goes away; the field is nulled in finally so it is
     * cleared even if destroy throws.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (speechRecognizer != null) {
            try {
                speechRecognizer.destroy();
            } catch (IllegalArgumentException iae) {
                // already released
            } catch (Throwable t) {
                // non-fatal: the recognizer is dropped in any case
            } finally {
                speechRecognizer = null;
            }
        }
    }

    /**
     * Handles only this activity's own request code and passes any other code to the superclass.
     * An empty grantResults array leaves the screen as it is, without listening and without a
     * dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            if (grantResults.length > 0) {
                // Only the first entry is read, since only RECORD_AUDIO is requested.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRecognition();
                } else {
                    // Permission denied.
                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                        // Explain why we need this permission
                        showConfirmDialog(getString(R.string.record_audio_permission_rational),
                                (dialog, which) -> {
                                    // Ask for the permission again
                                    ActivityCompat.requestPermissions(this,
                                            new String[]{Manifest.permission.RECORD_AUDIO},
                                            requestCode);
                                },
                                (dialog, which) -> {
                                    finish();
                                });

                    } else {
                        showConfirmDialog(getString(R.string.explain_why_we_need_record_audio_permission),
                                (dialog, which) -> {
                                    // Opens this app's details page in system settings, where the
                                    // permission can be granted by hand.
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:" + getPackageName()));
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivityForResult(intent, settingsRequestCode);
                                },
                                (dialog, which) -> {
                                    finish();
                                });
                    }
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Shows a two-button dialog; the caller supplies what the positive and negative buttons do.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positiveButtonListener,
                                   DialogInterface.OnClickListener negativeButtonListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.dialog_set), positiveButtonListener)
                .setNegativeButton(getString(R.string.dialog_cancel), negativeButtonListener)
                .create().show();
    }

    /**
     * Each call creates a fresh recognizer, stores it in the shared field and starts listening;
     * results and errors arrive through RecognitionHandler.
     */
    final void startRecognition() {
        // Marks the view as started before listening begins, so the click listener ignores further
        // taps.
        voiceView.setIsStarted(true);

        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getApplicationContext());
        speechRecognizer.setRecognitionListener(new RecognitionHandler());
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Asks for Arabic (Saudi Arabia) free-form recognition.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar_SA");

        // Up to five alternative transcriptions may come back; onResults tries every one of them
        // as a candidate command.
        int MAX_RESULTS = 5;
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,
                MAX_RESULTS);
        speechRecognizer.startListening(recognizerIntent);
    }

    /**
     * Puts the screen back in the idle state with a message. isStarted is cleared and state goes
     * to 0, so a tap on the voice view can call startRecognition again.
     */
    public final void showError(String errorText) {
        speakNowTextView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorTextView.setText(errorText);
        voiceView.isStarted = false;
        voiceView.state = 0;
        voiceView.invalidate();

        // Stops the current session before the recognizer is destroyed; the field still refers to
        // it afterwards, so onDestroy may call destroy on it a second time.
        speechRecognizer.cancel();

        try {
            speechRecognizer.destroy();
        } catch (IllegalArgumentException iae) {
            // already released
        } catch (Throwable t) {
            // non-fatal: the recognizer is dropped in any case
        }
    }

    /**
     * Normalises a transcription using the dictionary array, whose entries have the form
     * "word;replacement". A replacement of "*" deletes the word and "#" turns it into a single
     * space.
     */
    private String applyDictionary(String inputWords) {
        String outputWords = inputWords;
        String[] dictionary = getResources().getStringArray(R.array.dictionary);
        for (int index = 0; index < dictionary.length; index++) {
            // Each entry is split twice; an entry without a ';' would have no index 1.
            String word = dictionary[index].split(";")[0];
            String replacement = dictionary[index].split(";")[1];
            if (replacement.equals("*"))
                replacement = "";
            if (replacement.equals("#"))
                replacement = " ";
            // replaceAll treats word as a regular expression and replacement as a replacement
            // pattern, so special characters in the dictionary keep their regex meaning.
            if (outputWords.contains(word))
                outputWords = outputWords.replaceAll(word, replacement);
        }
        // A single pass, so two spaces become one but four become two.
        outputWords = outputWords.replaceAll("  ", " ");
        return outputWords;
    }

    @SuppressWarnings({"ConstantConditions", "Duplicates"})
    private int[] findBestSuraMatch(String word) {

        String[] suraNames = getResources().getStringArray(R.array.sura_names);
        int maxSimilarity = -1;
        int suraIndex = -1;
        for (int suraNum = 0; suraNum < suraNames.length; suraNum++) {

            // The shorter string indexes the cost row, so the row is sized by it.
            String shorterName = word;
            String longerName = suraNames[suraNum];

            if (longerName.length() < word.length()) {
                shorterName = suraNames[suraNum];
                longerName = word;
            }

            int longerLength = longerName.length();

            // both strings are zero length
            double similarity;
            // Two empty strings count as identical, with a score of 100.
            if (longerLength == 0) {
                similarity = 1.0 /* both strings are zero length */;
            } else {

                // Lowercasing makes the comparison ignore case.
                longerName = longerName.toLowerCase();
                shorterName = shorterName.toLowerCase();

                // Levenshtein distance, computed with a single row of costs
                int[] costs = new int[shorterName.length() + 1];

                int i;
                int j;

                // initial cost of skipping prefix in String1
                for (i = 0; i <= longerName.length(); i++) {
                    // initial cost of skipping prefix in String2
                    int lastValue = i;
                    // Builds one row of the edit-distance table per character of the longer
                    // string, reusing a single array.
                    for (j = 0; j <= shorterName.length(); j++) {
                        if (i == 0)
                            costs[j] = j;
                        else {
                            if (j > 0) {
                                // Before costs[j-1] is overwritten below, it still holds the
                                // previous row's value (the diagonal). costs[j] is the cell above
                                // and lastValue the cell to the left. A match copies the diagonal;
                                // a mismatch takes the cheapest of substitute, insert or delete,
                                // plus one.
                                int newValue = costs[j - 1];
                                if (longerName.charAt(i - 1) != shorterName.charAt(j - 1)) {
                                    newValue = Math.min(Math.min(newValue, lastValue), costs[j]) + 1;
                                }
                                // The current row is written one slot behind the loop, so the
                                // diagonal for the next j is still unread; the final slot is
                                // filled after the inner loop.
                                costs[j - 1] = lastValue;
                                lastValue = newValue;
                            }
                        }
                    }
                    // store the distance for the whole shorter string
                    if (i > 0)
                        costs[shorterName.length()] = lastValue;
                }

                // normalized similarity
                similarity = (longerLength - costs[shorterName.length()]) / (double) longerLength;
            }


            // Truncates toward zero, so 0.857 becomes 85.
            int suraSim = (int) (similarity * 100);

            if (suraSim > maxSimilarity) {
                maxSimilarity = suraSim;
                suraIndex = suraNum;
            }
        }

        int[] retVal = {0, 0};
        // Sura numbers in the result count from 1, matching the sura_names array index plus one.
        retVal[0] = (suraIndex + 1);
        retVal[1] = maxSimilarity;

        return retVal;
    }

    /**
     * Sends a feedback entry in the background, labelled "VoiceInput | " plus the event type.
     */
    private void logEvent(String type, String message) {
        new FeedbackSubmitter().submitFeedbackAsync(getApplicationContext(), "VoiceInput | " + type, message);
    }

    /**
     * Receives callbacks from the recognizer created in startRecognition; they update the shared
     * view fields and end in either showError or a finished activity.
     */
    final class RecognitionHandler implements RecognitionListener {

        @Override
        public final void onReadyForSpeech(Bundle params) {
            speakNowTextView.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
            // Listening has begun; state 1 makes the click listener ignore taps.
            voiceView.state = 1;
            voiceView.invalidate();
        }

        @Override
        public final void onBeginningOfSpeech() {
        }

        @Override
        public final void onRmsChanged(float rmsdB) {
            // Feeds the input level to the view so it can draw its echo.
            voiceView.setEchoPercentage(rmsdB);
        }

        @Override
        public final void onBufferReceived(byte[] buffer) {
        }

        @Override
        public final void onEndOfSpeech() {
        }

        @Override
        public final void onError(int error) {
            // The label is used only for the log entry; whatever the error code, the user always
            // sees the same no-match message. Codes not listed log an empty label.
            String errCode = "";
            if (error == SpeechRecognizer.ERROR_AUDIO)
                errCode = " Audio error";
            else if (error == SpeechRecognizer.ERROR_CLIENT)
                errCode = " Client error";
            else if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
                errCode = " Insufficient permissions";
            else if (error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT)
                errCode = " Network timeout";
            else if (error == SpeechRecognizer.ERROR_NETWORK)
                errCode = " Network error";
            else if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY)
                errCode = " Recogniser busy";
            else if (error == SpeechRecognizer.ERROR_SERVER)
                errCode = " Server error";
            else if (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
                errCode = " Speech time out";
            else if (error == SpeechRecognizer.ERROR_NO_MATCH)
                errCode = " No voice input";

            showError(getString(R.string.voice_input_error_no_match));

            logEvent("Error", errCode);
        }

        @Override
        public final void onResults(Bundle results) {
            // Each alternative is cleaned and parsed. Only inputs that report isComplete become
            // candidates, and their sura names are matched to sura numbers and similarity scores.
            ArrayList<String> matches = results
                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            ArrayList<VoiceInput> possibleVoiceInputs = new ArrayList<>();
            for (String match : matches) {
                match = applyDictionary(match);
                VoiceInput voiceInput = new VoiceInput(getApplicationContext(), match);
                if (voiceInput.isComplete()) {
                    int[] matchSura = findBestSuraMatch(voiceInput.fromSuraText);
                    voiceInput.suggestedFromSura = matchSura[0];
                    voiceInput.similarityFromSura = matchSura[1];
                    matchSura = findBestSuraMatch(voiceInput.toSuraText);
                    voiceInput.suggestedToSura = matchSura[0];
                    voiceInput.similarityToSura = matchSura[1];

                    // isComplete is checked again now that the suggested suras and similarities
                    // are filled in.
                    if (voiceInput.isComplete()) {
                        // Reversed ranges are made ascending. If the from sura comes after the to
                        // sura, the text, sura number, similarity and ayah of both ends are all
                        // swapped together. Within one sura, only the ayahs are swapped, so 5 to 2
                        // becomes 2 to 5.
                        if (voiceInput.suggestedFromSura > voiceInput.suggestedToSura) {
                            String fromSuraText = voiceInput.toSuraText;
                            String toSuraText = voiceInput.fromSuraText;
                            voiceInput.toSuraText = toSuraText;
                            voiceInput.fromSuraText = fromSuraText;
                            int suggestedFromSura = voiceInput.suggestedToSura;
                            int suggestedToSura = voiceInput.suggestedFromSura;
                            voiceInput.suggestedToSura = suggestedToSura;
                            voiceInput.suggestedFromSura = suggestedFromSura;
                            int similarityFromSura = voiceInput.similarityToSura;
                            int similarityToSura = voiceInput.similarityFromSura;
                            voiceInput.similarityToSura = similarityToSura;
                            voiceInput.similarityFromSura = similarityFromSura;
                            int fromAyah = voiceInput.toAyah;
                            int toAyah = voiceInput.fromAyah;
                            voiceInput.fromAyah = fromAyah;
                            voiceInput.toAyah = toAyah;
                        }

                        if (voiceInput.suggestedFromSura == voiceInput.suggestedToSura) {
                            if (voiceInput.fromAyah > voiceInput.toAyah) {
                                int fromAyah = voiceInput.toAyah;
                                int toAyah = voiceInput.fromAyah;
                                voiceInput.fromAyah = fromAyah;
                                voiceInput.toAyah = toAyah;
                            }
                        }
                    }
                    possibleVoiceInputs.add(voiceInput);
                }
            }

            // Find max average similarity
            int indexOfWinner = -1;
            // Picks the candidate with the highest average similarity; with a strict comparison,
            // the earliest candidate wins a tie.
            int winningAverageSimilarity = -1;
            for (int index = 0; index < possibleVoiceInputs.size(); index++) {
                int averageSim = possibleVoiceInputs.get(index).getAverageSimilarity();
                if (averageSim > winningAverageSimilarity) {
                    indexOfWinner = index;
                    winningAverageSimilarity = averageSim;
                }
            }

            // Not Matching command
            if (indexOfWinner == -1) {
                // With no usable candidate, the first raw transcription is shown and logged; null
                // becomes an empty string so the format call still works.
                String match = matches.get(0);
                if (match == null)
                    match = "";

                logEvent("Error", "Unknown voice command: \"" + match + "\"");
                showError(String.format(getString(R.string.voice_input_error_unknown_command), match));
                return;
                }


            // Log results
            VoiceInput voiceInput = possibleVoiceInputs.get(indexOfWinner);
            String message = voiceInput.input;
            // A perfect average of 100 logs only the spoken text. Otherwise the log also shows the
            // range it was resolved to, with sura names and capped ayahs.
            if (voiceInput.getAverageSimilarity() != 100) {
                message += " >>> " +
                        QuranText.getSuraName(voiceInput.context, voiceInput.suggestedFromSura) +
                        " " +
                        voiceInput.getFromAyahCapped() +
                        " - " +
                        QuranText.getSuraName(voiceInput.context, voiceInput.suggestedToSura) +
                        " " +
                        voiceInput.getToAyahCapped();
            }
            logEvent("Result", message);

            voiceInput = possibleVoiceInputs.get(indexOfWinner);
            // The caller receives the from and to suras as numbered sura names and the capped
            // ayahs under the four VOICE_ keys.
            Intent returnIntent = new Intent();
            if(null != voiceInput){
                returnIntent.putExtra("VOICE_FROM_SURA", QuranText.getNumberedSuraName(voiceInput.context, voiceInput.suggestedFromSura));
                returnIntent.putExtra("VOICE_FROM_AYAH", voiceInput.getFromAyahCapped());
                returnIntent.putExtra("VOICE_TO_SURA", QuranText.getNumberedSuraName(voiceInput.context, voiceInput.suggestedToSura));
                returnIntent.putExtra("VOICE_TO_AYAH", voiceInput.getToAyahCapped());
            }
            // Always reports RESULT_OK here, since failures returned earlier through showError
            // without finishing.
            setResult(Activity.RESULT_OK,returnIntent);
            finish();
        }

        @Override
        public final void onPartialResults(Bundle partialResults) {
        }

        @Override
        public final void onEvent(int eventType, Bundle params) {
        }
    }

}
