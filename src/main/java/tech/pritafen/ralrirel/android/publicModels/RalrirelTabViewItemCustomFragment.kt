package tech.pritafen.ralrirel.android.publicModels

import androidx.fragment.app.Fragment

/*
 * This fragment is a custom fragment that will be placed inside a tab of the ralrirel tab bar.
 * It receives the delegate and tab events through RalrirelCustomFragmentMessageReceiver.
 */
abstract class RalrirelTabViewItemCustomFragment : Fragment(), RalrirelCustomFragmentMessageReceiver {
}
