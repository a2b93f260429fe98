/*
 * Shows the privacy policy as one block of plain text. The text is placed into a text view in the
 * screen's layout when the activity is created.
 */
package co.bridera.ness.ness;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class privacyPolicy extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        // The id must exist in activity_privacy_policy, because setText below is called on the
        // result.
        TextView privacyPolicyTextView = (TextView) findViewById(R.id.privacyTextView);

        // The policy is one concatenated string. Pairs of newlines separate sections, and a tab
        // after each bullet character indents list items. The contact address and link near the
        // end appear as ordinary text, because this code turns on no link detection.
        privacyPolicyTextView.setText("Last updated on May 17, 2017.\n\nWelcome to Ness (“Ness”, “we”, “us”, or “our”). Ness (the “Service”) provides a fast and simple way for you to order food and drinks from your favorite restaurants. \n\n" +
                "\n" +
                "USER CONSENT\n" +
                "\n" +
                "When you use the Service, you consent to the collection, use, and disclosure of your information as described in this Privacy Policy. Our Privacy Policy explains how we collect, use, and protect your information through our mobile platform. We will not use or share your information with anyone except as described in this Privacy Policy. Our Policy applies to all visitors, users, and others who access the Service (\"Users\").\n" +
                "\n" +
                "INFORMATION WE COLLECT\n" +
                "\n" +
                "Information you provide to us directly:\n" +
                "•\tYour username, password, name, email address, and phone number when you register for a Ness account\n" +
                "•\tThe orders that you place, including the businesses that you order from\n" +
                "\n" +
                "Business information provided:\n" +
                "•\tYour public name, address, phone number, menu, price range, and profile photo\n" +
                "•\tYour orders received, and their current queue\n" +
                "\n" +
                "Analytics:\n" +
                "•\tWe use third party analytics tools to measure traffic and usage trends for the Service\n" +
                "•\tThe analytics tools are designed so that we can gauge the activity on our Service so that it cannot reasonably be used to identify any particular individual User\n" +
                "\n" +
                "How we use your information:\n" +
                "•\tIn addition to the specific uses previously mentioned, we may also use your information to:\n" +
                "•\tHelp you quickly access your information when you log in\n" +
                "•\tAutomatically log you in if you are already signed in\n" +
                "•\tProvide personalized content to you and others to improve your Ness experience\n" +
                "•\tDiagnose or fix technical problems\n" +
                "•\tDevelop and test new features\n" +
                "\n" +
                "Sharing of information:\n" +
                "We will not rent or sell your information to third parties outside Ness without your consent, except as noted in this Policy.\n" +
                "\n" +
                "•\tThe only parties that will have access to your information will be the third-party organizations that help us provide the “Service” to you.\n" +
                "•\tWe may remove parts of data that can identify you and share anonymized data with other parties. We may also combine your information with other information in a way that it is no longer associated with you and share that aggregated information.\n" +
                "\n" +
                "CHANGES TO PRIVACY POLICY\n" +
                "\n" +
                "We may at any time make changes to this Privacy Policy. We shall notify you of any changes by posting notice of such changes within the Service. Your continued use of the Service after we make any such changes constitutes your binding acceptance of those changes. Notwithstanding, changes to our Privacy Policy, regarding information we may collect or use or disclosure of collected information, shall only take effect thirty days (30) after posting notice of such changes within the App.\n" +
                "\n" +
                "If you have any questions about this Policy, please contact us at contact@appmail.example Please also see our Terms of Use which detail our policies in connection with the App and the use thereof, at http://apphome.example.");

    }
}
