/*
 * Hosts four main pages under a bottom navigation bar, switching by hiding and showing fragments
 * kept in one list rather than replacing them. A tapped item is matched to its menu position, and
 * that position indexes the fragments list, so menu order and list order must match. The selected
 * item id is saved and restored across recreation, and every touch event is offered to the current
 * page both before and after normal dispatch.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.soltera.app.android.marshmallow_home.R;
import cn.soltera.app.android.marshmallow_home.util.DeviceReporter;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {


    /**
     * Filled in initNavigation; positions 0 to 3 line up with the bottom menu items.
     */
    public final List<Fragment> fragments = new ArrayList<>();
    public BottomNavigationView navView;
    /**
     * The page last shown; every list entry must be a BaseFragment because showFragment casts it.
     */
    public BaseFragment currentFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initNavigation();
        DeviceReporter.onAppStart(this);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Selecting the restored id runs the item listener, which shows the matching page.
        int selectId = savedInstanceState.getInt("selectedItemId");
        navView.setSelectedItemId(selectId);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the selected item id is written to the bundle.
        outState.putInt("selectedItemId", navView.getSelectedItemId());
    }

    /*初始化底部导航*/
    public final void initNavigation() {
        fragments.clear();
        fragments.add(new HomeFragment());
        fragments.add(new QuickFragment());
        fragments.add(new MgmtFragment());
        fragments.add(new PersonalFragment());
        navView = findViewById(R.id.nav_view);
        navView.setOnItemSelectedListener(this::onNavItemSelected);
        // The first page is shown at start.
        showFragment(0);
    }

    /*底部导航选中后切换到对应页面*/
    private boolean onNavItemSelected(MenuItem item) {
        Timber.i("onItemSelected:%s", item.getTitle());
        Menu menu = navView.getMenu();
        // Finds the tapped item's menu position; the third item gives 2 and shows the third
        // fragment. An id not in the menu leaves -1 and the selection is refused.
        int index = -1;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == item.getItemId()) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            showFragment(index);
            return true;
        }
        return false;
    }


    /**
     * 在分发前后把触摸事件交给当前页面
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // consumeTouchEvent runs before the views see the event and interceptTouchEvent after; the
        // normal dispatch result is returned.
        if (currentFragment != null) {
            currentFragment.consumeTouchEvent(ev);
        }
        boolean dispatch = super.dispatchTouchEvent(ev);
        if (currentFragment != null) {
            currentFragment.interceptTouchEvent(ev);
        }
        return dispatch;
    }

    /*展示新的屏幕*/
    public final void showFragment(int position) {
        // One transaction hides every other visible page, adds the chosen one on first use and
        // shows it; commitAllowingStateLoss lets it run even after state has been saved.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        currentFragment = (BaseFragment) fragments.get(position);
        for (int index = 0; index < fragments.size(); index++) {
            if (index == position) continue;
            Fragment fragment = fragments.get(index);
            if (!fragment.isHidden()) {
                ft.hide(fragment);
            }
        }

        if (!currentFragment.isAdded()) {
            ft.add(R.id.nav_host_fragment, currentFragment);
        }
        ft.show(currentFragment);
        ft.commitAllowingStateLoss();
    }

}
