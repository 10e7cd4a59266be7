/*
 * Hosts the app's fragments, starting at LoginFragment, and owns the DBHelper that fragments reach
 * through the db field. showFragment swaps a fragment into a container and can record the swap on
 * the back stack.
 */
package com.evrodex.driverlicence;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class MainActivity extends SingleFragmentActivity {
    protected DBHelper db;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so db is already set if fragments are created during the
        // base class's onCreate.
        db = DBHelper.get(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Fragment createFragment() {
        Log.d(Enums.CONSOLE_TAG,"createFragment in main activity called");
        return new LoginFragment();
    }

    public void showFragment(int fragmentContainerId, Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        transaction.replace(fragmentContainerId, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    public void showFragment(int fragmentContainerId, Fragment fragment) {
        showFragment(fragmentContainerId, fragment,true); // default is add to backstack
    }
}
