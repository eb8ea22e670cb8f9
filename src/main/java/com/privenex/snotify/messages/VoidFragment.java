package com.privenex.snotify.messages;

import android.support.v4.app.Fragment;

/**
 * Empty fragment that holds the detail frame while no message is shown there.
 */
public class VoidFragment extends Fragment {
}
