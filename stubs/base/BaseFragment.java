// Stand-in for material-intro's slide fragment base (material-intro is not served).
package base;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
}
