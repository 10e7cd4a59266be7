/*
 * Empty Fragment subclass declaring no members or behaviour of its own.
 */
package com.evrodex.driverlicence;

import androidx.fragment.app.Fragment;

public class CameraFragment extends Fragment {
}
