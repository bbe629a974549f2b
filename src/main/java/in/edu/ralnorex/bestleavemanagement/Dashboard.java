/*
 * Hosts the app's home screen: a drawer whose grid shows 20 tiles, and a content_frame that holds
 * the current form fragment. A tile's position picks the action: positions 0 to 6 put a new
 * fragment of forms into content_frame and set the title, 7 to 18 start an activity from screens,
 * and the last one logs out. A static reference to the live instance lets setDashboard and
 * OpenDrawer reach it from other classes. Back first closes the drawer, and otherwise needs two
 * presses within 2 seconds before it sends the user to the home screen.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import in.edu.ralnorex.bestleavemanagement.adapter.CustomGrid;

/**
 * Home screen after login. The dashboard and the leave forms are fragments placed in content_frame;
 * the drawer's grid opens them and the other screens.
 */
public class Dashboard extends AppCompatActivity {

    /**
     * Posts on the main thread; static, so it is shared by every Dashboard instance.
     */
    static Handler mhandler = new Handler(Looper.getMainLooper());
    /**
     * Set by the first Back press and cleared by mrunnable 2000 ms later, so only a second press
     * inside that window leaves.
     */
    static boolean doubleBackToExitPressedOnce = false;
    static Runnable mrunnable = new Runnable() {
        @Override
        public void run() {
            doubleBackToExitPressedOnce = false;
        }
    };
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at the instance being
     * destroyed, so a newer Dashboard keeps its reference.
     */
    private static Dashboard current;

    /**
     * Order matters: icons must match tiles index for index, the first forms.length tiles map to
     * forms, the next ones to screens, and the last tile is Logout.
     */
    static final String[] tiles = {"Dashboard", "Apply Leave", "Casual Leave", "Privilege Leave", "Sick Leave",
            "Part Day", "Substitute Off", "Leave History", "Leave Modify/Delete", "Leave Recommendation",
            "Leave Sanction", "Punch Discrepancy Sanction", "Daily Punch", "Monthly Punch", "Punch Card",
            "DPE Card", "Leave Record", "Workout Card", "BEST Message", "Logout"};
    static final int[] icons = {R.drawable.ic_tile_dashboard, R.drawable.ic_tile_apply, R.drawable.ic_tile_casual,
            R.drawable.ic_tile_privilege, R.drawable.ic_tile_sick, R.drawable.ic_tile_partday, R.drawable.ic_tile_substitute,
            R.drawable.ic_tile_history, R.drawable.ic_tile_moddelete, R.drawable.ic_tile_recommend, R.drawable.ic_tile_sanction,
            R.drawable.ic_tile_discrepancy, R.drawable.ic_tile_dailypunch, R.drawable.ic_tile_monthlypunch,
            R.drawable.ic_tile_punchcard, R.drawable.ic_tile_dpecard, R.drawable.ic_tile_leaverecord,
            R.drawable.ic_tile_workoutcard, R.drawable.ic_tile_message, R.drawable.ic_tile_logout};
    /**
     * Indexed directly by tile position, 0 to 6.
     */
    static final Class<?>[] forms = {dashboard_main.class, FragLeaveApplicationAdd.class, FragCasualLeave.class,
            FragPrivilegeLeave.class, FragSickLeave.class, FragPartDay.class, FragSubstituteLeave.class};
    /**
     * screens[i] belongs to tile position i + forms.length; for example tile 7, "Leave History",
     * opens screens[0], and tile 18, "BEST Message", opens screens[11].
     */
    static final Class<?>[] screens = {ActivityLeaveHistory.class, ActivityLeaveModDelete.class,
            ActivityLeaveRecommendation.class, ActivityLeaveSanction.class, ActivityPunchDiscrepancySanction.class,
            ActivityReportDailyPunch.class, ActivityReportDailyPunchMonthly.class, ActivityReportPunchCard.class,
            ActivityReportDPECard.class, ActivityReportLeaveRecord.class, ActivityReportWorkoutCard.class,
            ActivityBESTImageMessage.class};

    DrawerLayout drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        current = this;
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        GridView grid = (GridView) findViewById(R.id.drawer_grid);
        grid.setAdapter(new CustomGrid(this, tiles, icons));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openTile(position);
            }
        });
        // After a recreation the fragment manager restores the fragment in content_frame itself;
        // opening tile 0 again would replace it.
        if (savedInstanceState == null)
            openTile(0);
    }

    void openTile(int position) {
        // Runs for every tile, the Logout tile included.
        drawer.closeDrawers();
        // Logout clears the stored preferences, goes to MainActivity and finishes this activity so
        // Back cannot return to it.
        if (position == tiles.length - 1) {
            BestlmsSharedPreferences.Clear(this);
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else if (position >= forms.length) {
            // For example position 9 gives screens[2], ActivityLeaveRecommendation, started on top
            // of this dashboard.
            startActivity(new Intent(this, screens[position - forms.length]));
        } else {
            // A new instance each time, created by class name through its no-argument constructor,
            // so reopening a tile gives an empty form.
            Fragment form = Fragment.instantiate(this, forms[position].getName());
            // The transaction is not added to the back stack, so Back never returns to an earlier
            // form and always goes through onBackPressed below.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, form).commit();
            setTitle(tiles[position]);
        }
    }

    /** Back on the dashboard: its title, and the drawer closed. */
    static void setDashboard() {
        // Does nothing when no Dashboard is alive.
        if (current != null) {
            current.setTitle(tiles[0]);
            current.drawer.closeDrawers();
        }
    }

    static void OpenDrawer(Context context) {
        // Opens from the start edge; does nothing when no Dashboard is alive.
        if (current != null)
            current.drawer.openDrawer(GravityCompat.START);
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers();
        } else if (doubleBackToExitPressedOnce) {
            // The second press within the window sends the user to the home screen instead of
            // finishing, so this activity stays in its task.
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(home);
        } else {
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
            doubleBackToExitPressedOnce = true;
            // The first press arms the flag; mrunnable disarms it after 2000 ms.
            mhandler.postDelayed(mrunnable, 2000);
        }
    }

    @Override
    protected void onDestroy() {
        if (current == this)
            current = null;
        super.onDestroy();
    }
}
