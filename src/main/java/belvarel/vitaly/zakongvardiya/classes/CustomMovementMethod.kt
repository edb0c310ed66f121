package belvarel.vitaly.zakongvardiya.classes

import android.text.method.LinkMovementMethod

/**
 * Makes the links of a TextView clickable.
 */
class CustomMovementMethod : LinkMovementMethod()
