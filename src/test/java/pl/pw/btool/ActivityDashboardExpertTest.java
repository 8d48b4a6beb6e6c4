/*
 * Checks that the expert dashboard shows activity_dashboard, using Robolectric to read which
 * layout resource inflated the first child of the content frame.
 */
package pl.pw.btool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityDashboardExpertTest {

    @Test
    public void opensWithTheDashboardLayout() {
        ActivityDashboardExpert activity = Robolectric.setupActivity(ActivityDashboardExpert.class);

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(R.layout.activity_dashboard, shadowOf(content.getChildAt(0)).getSourceLayoutResId());
    }
}
