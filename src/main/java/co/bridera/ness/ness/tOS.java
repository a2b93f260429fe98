/*
 * Shows a fixed block of terms-of-use text in a single TextView when the screen opens; it keeps no
 * state and takes no input.
 */
package co.bridera.ness.ness;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class tOS extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, since findViewById below looks up the text view inside it.
        setContentView(R.layout.activity_t_os);

        TextView terms = (TextView)findViewById(R.id.termsTextView);
        // The whole text is one string joined from literals with "+". Section titles are followed
        // by blank lines written as "\n\n", and numbered items are separated by single "\n" with a
        // tab after each number. Inner double quotes are escaped, so edits must keep the "+" joins
        // and the escapes or the text will not compile.
        terms.setText(
        "Last updated on May 17, 2017.\n\n" +

        "IMPORTANT: PLEASE READ THESE TERMS OF USE CAREFULLY. PRESSING THE “I AGREE” BUTTON, OR OTHERWISE ORDERING, INSTALLING OR USING THE SERVICES (AS DEFINED BELOW) CONSTITUTES ACCEPTANCE OF THESE TERMS OF USE ON YOUR BEHALF.\n\n" +

        "The following terms of use (“Terms of Use) govern your use of the Ness mobile application (“Service”) and any of the services offered by Example Apps, LLC (“Ness”). By using or visiting Ness, you signify your assent to these terms of use. These Terms of Use apply to all users (\"User\") of the Ness.\n\n" +

        "These Terms of Use affect your legal rights and obligations. If you do not agree to be bound by all of these Terms of Use, do not access or use the Service.\n\n" +

        "Privacy Policy\n\n" +

        "In addition to reviewing these Terms of Use, you should also review Ness’s Privacy Policy (“Privacy Policy”), which is incorporated by reference into these Terms of Use, to better understand how we collect and use information. Your use of the Service constitutes your agreement to Privacy Policy's terms and conditions.\n" +
        "See our Privacy Policy at http://privacy.example.\n\n\n" +

        "Basic Terms\n\n" +

        "1.	You must be at least 13 years of age to use the Service.\n" +
        "2.	You agree that you will not solicit, collect or use the login credentials of other Ness users.\n" +
        "3.	You are solely responsible for the activity that occurs on your account, and you must keep your account password secure.\n" +
        "4.	You agree to use the service as intended; pay for and pick up your order on the same day the order is placed.\n" +
        "5.	You agree to use the Service only for lawful purposes and you acknowledge that your failure to do so may subject you to civil and criminal liability, all as determined by applicable law.\n" +
        "6. 	You agree that costs for your orders are subject to change until finalized by the business.\n" +
        "7.	You are solely responsible for your conduct and any data, text, files, information, usernames, images, graphics, photos, profiles, links and other content or materials (collectively, \"Content\") that you submit, post or display on or via the Service.\n" +
        "8.	You may not use the Service for any illegal or unauthorized purpose. You agree to comply with all laws, rules and regulations (for example, federal, state, local and provincial) applicable to your use of the Service and your Content including but not limited to, copyright laws.\n" +
        "9.	You must not interfere or disrupt the Service or servers or networks connected to Ness, including by transmitting any worms, viruses, spyware, malware or any other code of a destructive or disruptive nature. You may not inject content or code or otherwise alter or interfere with the way any Ness page is rendered or displayed in a user's device.\n" +
        "10.	You must not create accounts with the Service through unauthorized means, including but not limited to, by using an automated device, script, bot, spider, crawler or scraper.\n" +
        "11.	You must not attempt to restrict another user from using or enjoying the Service and you must not encourage or facilitate violations of these Terms of Use or any other Ness terms.\n" +
        "12.	You must not impose or attempt to impose on Ness an unreasonably large load on the Service’s infrastructure or make automated use of the Services.\n" +
        "13.	Violation of these Terms of Use may, in Ness’s sole discretion, result in termination of your Ness account. You understand and agree that Ness cannot and will not be responsible for the Content posted on the Service and you use the Service at your own risk. If you violate the letter or spirit of these Terms of Use, or otherwise create risk or possible legal exposure for Ness, we can stop providing all or part of the Service to you.\n\n" +

        "Business Terms\n" +
        "1.	You must be the manager of the business or have documented permission from the owner.\n" +
        "2. 	You must follow the Franchise Terms if your business entity is considered a franchise.\n" +
        "3.	You agree to use the Services during your business hours unless you contact a Ness representative to suspend usage of the Services.\n" +
        "4. 	You agree to honor all legitimate orders (at your discretion).\n" +
        "5.	You must update your business information (including hours and menu items) in the app if it changes from the original setting.\n\n" +

        "Franchise Business Terms\n" +
        "1.	You must have documented permission from your corporate offices to begin accepting orders.\n\n" +

        "General Rights\n\n" +

        "1.	Ness reserves the right to force forfeiture of any username for any reason.\n" +
        "2.	Ness reserves the right, at any time and without prior notice, to modify, alter or update these Terms of Use. Your continued use of Ness constitutes your agreement to comply with Updated Agreement.\n" +
        "3.	Ness may make changes to the materials, products, features and services available on the Service at any time without notice.\n\n" +

        "Intellectual Property\n\n" +

        "The Service, including patents, copyrights, logos, trademarks and trade secrets are legally owned by Ness. These rights apply inter alia to the computer code of the Service, graphical design, products, company names, etc. All contents of Ness are protected by copyright and trademark rights, except as specifically permitted herein.\n\n" +

        "License\n\n" +

        "Upon your decision to use the Service and subject to your compliance with the terms of these Terms of Use, Ness will grant you a limited, non-exclusive, non-transferable, revocable license, without the right to sublicense, for you to install, access and use the Service solely for your personal and non-commercial purposes. We reserve all rights in Ness not expressly granted to you hereunder.\n\n" +

        "Disclaimer\n\n" +

        "The Service and other material available through Ness are provided \"As Is\", \"at Your Own Risk\" and \"As Available\" without any warranties whatsoever, express or implied. We assume no responsibility for the accuracy and completeness of the Service or other material on Ness.\n" +
        "All other warranties, express or implied, including any warranties of merchantability, fitness for any particular purpose, or non-infringement of intellectual property are specifically excluded and disclaimed. We do not warrant that the Service will meet User’s requirements and that the operation of the Service will be uninterrupted or error free, or that Ness or the server that makes them available are free of viruses or bugs. We make no warranty regarding the quality of any products, service, information or content obtained through Ness or the Service or the accuracy, timeliness, truthfulness, completeness or reliability of any content obtained through Ness or the Service.\n\n" +

        "Limitation of Liability\n\n" +

        "We, our affiliates, directors, employees, agents, representatives and third party service providers, will not be liable for any damages whatsoever (including, without limitation, those resulting from lost profits, lost savings, lost data, business interruption or other special, consequential or incidental damages) arising out of or relating to the use, inability to use, or the results of use of the Service, whether based on warranty, contract, tort or any other legal theory and whether or not we have been advised of the possibility of such loss or damages.\n" +
        "In no event will our aggregate liability arising out of or in connection with these Terms of Use or from the use of or inability to use Ness or the Service exceed the amount you have paid us during the ninety (90) days prior to your claim (if any). The limitations of damages set forth above are fundamental elements of the basis of the bargain between you and Ness. Some jurisdictions do not allow the exclusion or limitation of liability for consequential or incidental damages, so the above limitation may not apply to you. \n\n" +

        "Indemnification\n\n" +

        "You agree to indemnify us and our affiliates, directors, employees, agents, representatives and third party service providers, and to defend and hold us and each of them harmless, from any and all claims, actions, liabilities, damages, losses, expenses and costs (including attorney's fees) (collectively, “Claims”) which may arise from your access to or use of Ness, the Service or information obtained through use of the Service, any content that you submit to the Service, and/or your breach of these Terms of Use. We reserve the right to assume the exclusive control of any such defense of any such Claim.\n\n" +

        "App Availability\n\n" +

        "We shall not be responsible for any disruption to the Service, regardless of length. We will not be liable for losses related to User's inability to access content due to disruptions of the Service. We shall be excused from performance of any obligations under these Terms of Use, which are prevented or interfered due to acts or conditions beyond our reasonable control.\n\n" +

        "The Security of Ness\n\n" +

        "We maintain reasonable physical, electronic, and procedural safeguards and personnel policies, consistent with applicable laws that are designed to guard the Service, Ness, and our systems. Unfortunately, no data transmission over the Internet can be guaranteed to be absolutely secure. In the event of a breach of the confidentiality or security of your information, we will reasonably attempt to notify you as necessary so you can take appropriate protective steps. Unless you indicate otherwise, we may notify you under such circumstances using your most current email address on record with us.\n\n" +

        "Jurisdiction and Governing Law\n\n" +

        "We make no representation that the services offered through Ness are appropriate, available or legal in any particular location. Those who choose to access the Services offered through Ness do so on their own initiative and are responsible for compliance with local laws, if and to the extent local laws are applicable.\n\n" +

        "The User understands and agrees that, in addition to money damages, we shall be entitled to equitable relief where appropriate upon User's breach of any portion of these Terms of Use.\n\n" +

        "Any claim relating to Ness or use of the Service will be governed by and interpreted in accordance with the laws of the United States of America, without reference to its conflict-of-laws principles. Any dispute arising out of or related to your use of the Service will be brought in, and you hereby consent to the exclusive jurisdiction and venue in, the competent courts in the district of Los Angeles, California, United States of America. You hereby agree to waive all defenses of lack of personal jurisdiction and agree that process may be served in a manner authorized by applicable law or court rule. If any term or provision of this legal notice is for any reason held to be invalid, such invalidity shall not affect any other term or provision, and this legal notice shall be interpreted as if such term or provision had never been contained in this legal notice.\n\n" +

        "Miscellaneous\n\n" +

        "User agrees that no joint venture, partnership, employment or agency relationship exists between User and Ness as a result of these Terms of Use and/or User's use of the Service. User may not assign any part of its rights and obligations under these Terms of Use without our prior written consent. No waiver of any obligation or right of either party shall be effective unless in writing, executed by the party against whom it is being enforced. The terms of these Terms of Use are severable and may be construed to the extent of their enforceability in light of the parties' mutual intent. The titles and subtitles in these Terms of Use are used for convenience only and are not to be considered in construing it. You may contact Ness at support@contact.example.");
    }
}
