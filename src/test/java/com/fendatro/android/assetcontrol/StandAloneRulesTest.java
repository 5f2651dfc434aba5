/*
 * Each test writes CSV lines to a temporary file, runs StandAloneManager.importFile on it against
 * a fresh database, and compares the result string. importFile turns the listener's callbacks into
 * that string: "imported" on finish, or each error summary's kind and sample lines on failure. It
 * waits until a callback has set the result. One test reads a file that does not exist, and the
 * last one also checks that no locations are left afterwards.
 */
package com.fendatro.android.assetcontrol;

import static com.fendatro.android.assetcontrol.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import com.fendatro.android.assetcontrol.core.UnitOfWork;
import com.fendatro.android.assetcontrol.listitems.StandAloneError;
import com.fendatro.android.assetcontrol.managers.StandAloneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The rules by which StandAloneManager refuses an import file, one per kind of error.
 */
@RunWith(RobolectricTestRunner.class)
public class StandAloneRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Imports the lines and returns the refusal as "kind: sample lines" (or "imported"). */
    private String importLines(String... lines) throws Exception {
        File file = File.createTempFile("import", ".csv");
        // Lines are joined with "\n" and no trailing newline, then written as UTF-8.
        Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        return importFile(file);
    }

    private String importFile(File file) throws Exception {
        TestSupport.freshDatabase();
        // Carries the callback's result to the waiting test; null means the import has not ended
        // yet.
        AtomicReference<String> result = new AtomicReference<>();
        new StandAloneManager(context).importFile(new StandAloneManager.SyncListener() {
            @Override
            public void onSyncProgressMax(int max, int stringId) {
            }

            @Override
            public void onSyncProgress(int value) {
            }

            @Override
            public void onSyncFinished() {
                result.set("imported");
            }

            @Override
            public void onSyncError(List<StandAloneError.Summary> summaries) {
                StringBuilder text = new StringBuilder();
                for (StandAloneError.Summary summary : summaries) {
                    text.append(summary.getError()).append(": ").append(summary.getLines());
                }
                result.set(text.toString());
            }
        }, Uri.fromFile(file), false, null, "RULES");
        waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void aFileThatCannotBeReadIsRefusedWithNoLines() throws Exception {
        // An unreadable file ends in onSyncError with no summaries, giving "", which is distinct
        // from "imported".
        assertEquals("", importFile(new File(context.getFilesDir(), "missing.csv")));
    }

    @Test
    public void aLineWithoutCommaIsASplitCharacterError() throws Exception {
        assertEquals("SplitCharacter: [Line 2 | E2 Plant Chair]",
                importLines("E1,Plant,,,Chair,Furniture", "E2 Plant Chair"));
    }

    @Test
    public void aLineWithFewerThanSixFieldsIsAMinimumFieldsError() throws Exception {
        // Five fields, one short of the six required.
        assertEquals("MinimumFieldsRequired: [Line 1 | E1,Plant,,,Chair]", importLines("E1,Plant,,,Chair"));
    }

    @Test
    public void aColonInTheFixedFieldsIsAnInvalidCharacterError() throws Exception {
        // The colon sits in the second field, one of the fixed leading fields.
        assertEquals("InvalidCharacterInFormerFields: [Line 1 | E1,Plant:North,,,Chair,Furniture]",
                importLines("E1,Plant:North,,,Chair,Furniture"));
    }

    @Test
    public void aLineWithoutFirstLocationIsALocationRequiredError() throws Exception {
        // Second field empty while the third holds a location.
        assertEquals("Location1FieldRequired: [Line 1 | E1,,Floor 1,,Chair,Furniture]",
                importLines("E1,,Floor 1,,Chair,Furniture"));
    }

    @Test
    public void aLineWithoutDescriptionAndTypeIsAFieldsRequiredError() throws Exception {
        // Fifth and sixth fields both empty.
        assertEquals("FieldsRequired: [Line 1 | E1,Plant,,,,]", importLines("E1,Plant,,,,"));
    }

    @Test
    public void aRepeatedEpcIsAnErrorOnItsLaterLinesOnly() throws Exception {
        assertEquals("EPCDuplicated: [Line 3 | E1,Plant,,,Desk,Furniture]",
                importLines("E1,Plant,,,Chair,Furniture", ",Plant,,,Lamp,", "E1,Plant,,,Desk,Furniture", ",Plant,,,Lamp,"));
    }

    @Test
    public void aLocationWithSublocationsBelowLevelThreeIsRefusedAndItsLocationsRemoved() throws Exception {
        assertEquals("LocationChildrenCount: [Line 1 | E1,Plant,Floor 1,,Chair,Furniture]",
                importLines("E1,Plant,Floor 1,,Chair,Furniture", "E2,Plant,Floor 1,Room A,Desk,Furniture"));
        assertEquals(Arrays.asList(), new UnitOfWork(context).getLocationRepository().getAll());
    }
}
