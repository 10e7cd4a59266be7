/*
 * Shows one fragment, supplied by the subclass, in a fixed container. onCreate sets the layout and
 * then adds the fragment from createFragment() only when the container is empty, so a fragment the
 * manager restored after recreation is kept and no second copy is added.
 */
package com.evrodex.driverlicence;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * An activity that shows one fragment in its activityFragment container. The fragment comes from
 * createFragment() and is added only once; on recreation the fragment manager restores it.
 */
public abstract class SingleFragmentActivity extends AppCompatActivity {

    /**
     * Called at most once per onCreate, and not at all when a restored fragment already fills the
     * container.
     */
    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentById(R.id.activityFragment) == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.activityFragment, createFragment())
                    .commit();
        }
    }
}
