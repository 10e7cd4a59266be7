/*
 * Shows the stored documents as a list inside the hosting MainActivity and reloads them from the
 * activity's db each time the fragment resumes, so changes made elsewhere appear on return.
 * onCreateView keeps the inflated root in mView, and onResume later uses it to toggle the
 * empty-list symbol, so the view must exist before onResume runs. The floating button and the add
 * menu item open DocumentActivity with document id 0, while tapping a row opens it with that row's
 * id. The inner adapter fills each list_documents row with a Document's title, upload time and
 * thumbnail file.
 */
package com.evrodex.driverlicence;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DocumentListFragment extends ListFragment {
    private DocumentAdapter mDocumentAdapter;
    private ArrayList<Document> mDocuments;
    /**
     * Set in onCreate; the cast requires the host to be a MainActivity, and onResume reads the
     * database through this field.
     */
    MainActivity mActivity;
    View mView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(Enums.CONSOLE_TAG,"On Create Home fragment called");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mActivity = (MainActivity) getActivity();
    }

    @Override
    public void onResume() {
        Log.d(Enums.CONSOLE_TAG,"OnResume DocumentListFragment called");

        super.onResume();
        // Reloaded on every resume rather than once, so documents added or edited in
        // DocumentActivity show when the user comes back; a fresh adapter is built below for the
        // new list.
        mDocuments = mActivity.db.getDocuments();
        // show the no docs icon of there are no docs
        if (mDocuments.size() > 0) {
            mView.findViewById(R.id.no_docs_symbol).setVisibility(View.GONE);
        } else {
            mView.findViewById(R.id.no_docs_symbol).setVisibility(View.VISIBLE);
        }
        mDocumentAdapter = new DocumentAdapter(mDocuments);
        setListAdapter(mDocumentAdapter);
        getActivity().setTitle(R.string.app_name);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home_fragment, container, false);
        mView = v;
        FloatingActionButton fab = v.findViewById(R.id.add_document_float_button);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addDocument();
            }
        });

        return v;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_home, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add_document:
                addDocument();
                return true;
            case R.id.menu_settings:
                // The two-argument showFragment adds this swap to the back stack, so
                // SettingsFragment's popBackStack on Save or Cancel returns to this list.
                Fragment settings = new SettingsFragment();
                ((MainActivity)getActivity()).showFragment(R.id.activityFragment,settings);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * New and existing documents both take this path: the id travels as the "document_id" extra,
     * and the no-argument overload passes 0.
     */
    private void addDocument(int doc_id) {
        Intent i = new Intent(mActivity, DocumentActivity.class);
        i.putExtra("document_id", doc_id);
        startActivity(i);
    }
    private void addDocument() { addDocument(0);}
    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        // Reads the Document at the clicked position instead of using the id argument, because
        // ArrayAdapter reports the position as the item id, not the document's own id.
        addDocument(((DocumentAdapter)getListAdapter()).getItem(position).getId());
    }

    private class DocumentAdapter extends ArrayAdapter<Document> {
        public DocumentAdapter(ArrayList<Document> documents) {
            // Resource id 0 is passed because getView below always inflates its own row layout and
            // never uses ArrayAdapter's default view creation.
            super(getActivity(),0, documents);
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; only a missing row is inflated. Every field is rewritten
            // below, so data left from an earlier item is replaced.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_documents, null);
            }
             Utils.HideKeyboard(getActivity());
            // Configure the view for this card
            Document d = getItem(position);
            TextView titleTextView =
                    convertView.findViewById(R.id.document_title_textview);
            TextView uploadedDateTextView =
                    convertView.findViewById(R.id.uploaded_date_textview);
            ImageView thumbnailImageView = convertView.findViewById(R.id.document_thumbnal_imageview);

            // Set data
            titleTextView.setText(d.getTitle());
            // The stored timestamp is read as epoch milliseconds and shown in the device's time
            // zone in month/day/year 24-hour form.
            Date uploaded_date = new Date(d.getUploadedTimestamp());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            uploadedDateTextView.setText(simpleDateFormat.format(uploaded_date));
            // The thumbnail is decoded from its file on every bind; if decoding fails,
            // BitmapFactory returns null and the image view is left empty.
            thumbnailImageView.setImageBitmap(BitmapFactory.decodeFile(d.getThumbnailPath()));
            return convertView;
        }
    }


}
