/*
 * Hosts one DocumentFragment, passes it the document id from the launching intent, and lets code
 * swap fragments into a container.
 */
package com.evrodex.driverlicence;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class DocumentActivity extends SingleFragmentActivity {

    private int documentId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Fragment createFragment() {
        Utils.log("createFragment in documentActivity called");
        // A missing extra gives 0, which DocumentFragment treats as a new document.
        documentId = getIntent().getIntExtra("document_id", 0);

        Bundle bundle = new Bundle();
        bundle.putInt("document_id", documentId);
        DocumentFragment documentFragment = new DocumentFragment();
        documentFragment.setArguments(bundle);

        return documentFragment;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Replaces whatever is in the container; with addToBackStack true, Back undoes the
     * replacement.
     */
    public void showFragment(int containerViewId, Fragment fragment, boolean addToBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(containerViewId, fragment);

        if (addToBackStack) {
            transaction.addToBackStack(null);
        }

        transaction.commit();
    }

    /**
     * Defaults to adding the replacement to the back stack.
     */
    public void showFragment(int containerViewId, Fragment fragment) {
        showFragment(containerViewId, fragment, true);
    }
}
