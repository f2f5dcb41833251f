/*
 * Empty Fragment subclass with no members or behaviour of its own.
 */
package com.velderex.machine.view;

import android.app.Fragment;

public class VisitorFragment extends Fragment {
}
