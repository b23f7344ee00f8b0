/*
 * Shows a sign-in form over MainActivity. A successful login pops the fragment and asks the
 * presenter to sign in. Closing it, by the close icon or Back, pops it and asks for a login with a
 * fresh token. Both paths cast the activity to MainActivity.
 */
package signin

import account.AccountManager
import alravio.free.vpn.proxy.main.MainActivity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import com.itop.vpn.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Email and password sign-in over the main screen; signType 0 is sign-in, isAccountException shows the account notice. */
class SignInFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_sign_in, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Missing keys read as false and 0, which gives no account notice and the sign-in title.
        val args = requireArguments()
        val error = view.findViewById<TextView>(R.id.tvSignInError)
        if (args.getBoolean("isAccountException")) error.setText(R.string.account_exception_tip)
        view.findViewById<TextView>(R.id.tvSignInTitle).setText(if (args.getInt("signType") == 0) R.string.sign_in else R.string.app_name)
        view.findViewById<View>(R.id.ivSignInClose).setOnClickListener { close() }
        // The callback is tied to the view's lifecycle, so it goes away with the view and is added
        // again when the view is recreated.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) { close() }
        view.findViewById<View>(R.id.btnSignIn).setOnClickListener {
            // The email is trimmed, but the password is sent exactly as typed.
            val email = view.findViewById<EditText>(R.id.etEmail).text.toString().trim()
            val password = view.findViewById<EditText>(R.id.etPassword).text.toString()
            val activity = requireActivity() as MainActivity
            activity.launch {
                val result = withContext(Dispatchers.IO) { AccountManager.getInstance().login(email, password) }
                // The login can finish after the form was closed. Without this check,
                // parentFragmentManager and getString would throw on a detached fragment.
                if (!isAdded) return@launch
                if (result.success) {
                    parentFragmentManager.popBackStack()
                    activity.mPresenter.login()
                } else {
                    // The backend's error type goes into the message, for example bad_email.
                    error.text = getString(R.string.sign_in_failed, result.errorType)
                }
            }
        }
    }

    /** Closing without signing in signs in again with a fresh token. */
    private fun close() {
        val activity = requireActivity() as MainActivity
        parentFragmentManager.popBackStack()
        activity.mPresenter.login(refreshToken = true)
    }
}
