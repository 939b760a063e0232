/*
 * Shows one scanned barcode's text and offers actions chosen from that text. onCreate reads the
 * content and format from the launching Intent, trims the text and runs a series of prefix and
 * pattern checks: vCard, MECARD, URL, MATMSG, mailto or plain email, WIFI, and tel or phone
 * digits. Each matching check pulls its fields into local variables before any UI exists. The
 * Compose tree built in setContent only reads those captured values. One if/else-if chain shows at
 * most one smart action, beside product-search buttons for retail formats and four fixed save,
 * copy and share buttons. Both exits, the system back gesture and the toolbar arrow, go through
 * InterstitialAdManager.showAd before finish().
 */
package com.jallevel.scanning

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.MailTo
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.Settings
import android.util.Patterns
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Declares no fields, so all parsed state lives in onCreate locals and is rebuilt from the Intent
 * whenever onCreate runs again.
 */
class DetailActivity : ComponentActivity() {
    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake for as long as this window is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Loading starts at creation, before either exit path calls showAd.
        InterstitialAdManager.loadAd(this)

        // A missing extra becomes the empty string. That matches no prefix, fails the email
        // pattern and has zero digits, so no smart action appears, while the save, copy and share
        // buttons still do.
        val content = intent.getStringExtra("SCAN_CONTENT") ?: ""
        // The default is used only when the extra is absent, and the value flows on unchanged to
        // getBarcodeFormatName and generateBarcodeImage.
        val format = intent.getIntExtra("SCAN_FORMAT", 256)

        // The trimmed text drives every classification and action payload, while the untrimmed
        // content is what gets displayed, copied, shared and rendered into an image.
        val trimmedContent = content.trim()
        // Both markers are case-insensitive but tested only at the start, so any text before the
        // marker prevents detection.
        val isVCard = trimmedContent.startsWith("BEGIN:VCARD", ignoreCase = true)
        val isMeCard = trimmedContent.startsWith("MECARD:", ignoreCase = true)

        // These stay empty unless one of the two contact formats matched; the contact button that
        // reads them is shown only in that case.
        var contactName = ""
        var contactPhone = ""
        var contactEmail = ""
        var contactUrl = ""
        var contactAddress = ""

        if (isVCard) {
            // With (?m), ^ and $ work per line, and find returns the first N or FN line in text
            // order. Example: "N:Doe;John;;;" captures "Doe;John;;;", and removeSuffix strips one
            // ';' to give "Doe;John;;".
            contactName = Regex("(?m)^(?:N|FN)(?::|;[^:]*:)(.*)$").find(trimmedContent)?.groupValues?.get(1)?.trim()?.removePrefix(";")?.removeSuffix(";") ?: ""
            // Splitting on ';' and dropping empty parts joins the components with spaces, keeping
            // their stored order. Example: "Doe;John;;" becomes "Doe John".
            contactName = contactName.split(";").filter { it.isNotEmpty() }.joinToString(" ")
            // Only the first TEL line is used; the optional group skips parameters, so
            // "TEL;TYPE=CELL:12345" yields "12345".
            contactPhone = Regex("(?m)^TEL(?:;[^:]*)?:(.*)$").find(trimmedContent)?.groupValues?.get(1)?.trim() ?: ""
            contactEmail = Regex("(?m)^EMAIL(?:;[^:]*)?:(.*)$").find(trimmedContent)?.groupValues?.get(1)?.trim() ?: ""
            contactUrl = Regex("(?m)^URL(?:;[^:]*)?:(.*)$").find(trimmedContent)?.groupValues?.get(1)?.trim() ?: ""
            // After the parameters and the colon, (?:;)* swallows the leading empty components.
            // Example: "ADR;TYPE=HOME:;;1 Main St;Town;;;" captures "1 Main St;Town;;;".
            contactAddress = Regex("(?m)^ADR(?:;[^:]*)?:(?:;)*(.*)$").find(trimmedContent)?.groupValues?.get(1)?.trim() ?: ""
            // An escaped "\," becomes a plain comma and every ';' becomes a space, then trim drops
            // the trailing spaces left by empty components. Example: "1 Main St;Town;;;" becomes
            // "1 Main St Town".
            contactAddress = contactAddress.replace("\\,", ",").replace(";", " ").trim()
        } else if (isMeCard) {
            // Each field runs from the first occurrence of its tag to the next ';'. Both calls
            // default to "", so a missing tag, or a tag with no ';' after it, yields an empty
            // field. Example: "MECARD:N:Doe,John;TEL:123;;" gives name "Doe,John" and phone "123".
            contactName = trimmedContent.substringAfter("N:", "").substringBefore(";", "")
            contactPhone = trimmedContent.substringAfter("TEL:", "").substringBefore(";", "")
            contactEmail = trimmedContent.substringAfter("EMAIL:", "").substringBefore(";", "")
            contactUrl = trimmedContent.substringAfter("URL:", "").substringBefore(";", "")
            // The address ends at ";;" rather than ';', and its commas are turned into spaces.
            contactAddress = trimmedContent.substringAfter("ADR:", "").substringBefore(";;", "").replace(",", " ")
        }

        val isUrl = trimmedContent.startsWith("http", ignoreCase = true) || trimmedContent.startsWith("www", ignoreCase = true)

        // Email logic
        var emailTo = ""
        var emailSubject = ""
        var emailBody = ""
        // The three email forms are checked independently, but the branches below apply them in
        // the order MATMSG, then mailto, then plain.
        val isMatMsg = trimmedContent.startsWith("MATMSG:", ignoreCase = true)
        val isMailto = trimmedContent.startsWith("mailto:", ignoreCase = true)
        // matches() requires the whole trimmed text to be a single address, not merely to contain
        // one.
        val isPlainEmail = Patterns.EMAIL_ADDRESS.matcher(trimmedContent).matches()
        val isEmail = isMatMsg || isMailto || isPlainEmail

        if (isMatMsg) {
            emailTo = trimmedContent.substringAfter("TO:", "").substringBefore(";", "")
            emailSubject = trimmedContent.substringAfter("SUB:", "").substringBefore(";", "")
            emailBody = trimmedContent.substringAfter("BODY:", "").substringBefore(";;", "")
        } else if (isMailto) {
            // Seven characters is the length of "mailto:". isMailto guarantees the prefix is
            // there; MailTo splits the address from the subject and body in the query.
            val mailTo = MailTo.parse("mailto:" + trimmedContent.substring(7)) // 'mailto:' in any case
            // Any part absent from the mailto URI comes back null and is stored as "", which the
            // send button then leaves out of the intent.
            emailTo = mailTo.to ?: ""
            emailSubject = mailTo.subject ?: ""
            emailBody = mailTo.body ?: ""
        } else {
            // Runs for every content that is neither MATMSG nor mailto, including non-email text.
            // emailTo is read only when isEmail is true, where this branch means the whole text is
            // the address.
            emailTo = trimmedContent
        }

        // Wifi logic
        val isWifi = trimmedContent.startsWith("WIFI:", ignoreCase = true)
        var wifiPassword = ""
        // The password stops at the first ';' after "P:". With no P: field, or no ';' after it,
        // the password stays empty, and the Wi-Fi button then copies an empty string.
        if (isWifi) {
            // Formatting varies, but classic is WIFI:S:<SSID>;T:<TYPE>;P:<PWD>;;
            wifiPassword = trimmedContent.substringAfter("P:", "").substringBefore(";", "")
        }

        // Phone logic
        val isTel = trimmedContent.startsWith("tel:", ignoreCase = true)
        // The prefix check ignores case, so substring(4) strips "tel:" in any case, e.g. "TEL:123"
        // gives "123".
        val phoneContent = if (isTel) trimmedContent.substring(4) else trimmedContent

        // Stricter check for Phone: 8 to 13 digits, so long numeric strings such as timestamps are excluded;
        // 12 or more digits only count when the content contains a dash
        val digitsOnly = Regex("[^\\d]").replace(phoneContent, "")
        // The pattern is run on digitsOnly, which never contains '+', so it accepts any run of 7
        // to 18 digits. The 8..13 length check beside it is the tighter bound.
        val phoneRegex = Regex("^(\\+?\\d{1,3})?[0-9]{7,15}$")
        // Example: "010-1234-5678" leaves 11 digits and passes. "+82-10-1234-5678" leaves 12
        // digits and passes because of the dash. A bare 13-digit "1700000000000" is rejected. Any
        // "tel:" content passes without these checks.
        val isLikelyPhone = isTel || (digitsOnly.length in 8..13 && digitsOnly.matches(phoneRegex) &&
            !isWifi && !isMatMsg && (digitsOnly.length < 12 || trimmedContent.contains("-")))

        setContent {
            val context = LocalContext.current
            // Keyed on the activity, the same lambda instance survives recomposition, so
            // BackHandler is not handed a fresh callback each time.
            val handleBack = remember(this@DetailActivity) {
                {
                    InterstitialAdManager.showAd(this@DetailActivity) {
                        finish()
                    }
                }
            }
            // Intercepts the system back gesture, so leaving always waits for the ad callback
            // before finish() runs.
            BackHandler(enabled = true, onBack = handleBack)

            // These colors are recreated on every composition and feed both the theme and the
            // explicit component colors below.
            val MidnightBlack = Color(0xFF0F1115)
            val CardSurface = Color(0xFF21242B)
            val PureWhite = Color(0xFFFFFFFF)
            val OffWhite = Color(0xFFE1E3E8)
            val MutedGray = Color(0xFF949AA4)

            // Only these five roles are overridden; every other role keeps the darkColorScheme
            // default.
            val colorScheme = darkColorScheme(
                primary = PureWhite,
                onPrimary = Color(0xFF00363D),
                background = MidnightBlack,
                surface = CardSurface,
                onSurface = OffWhite
            )

            // EAN-13, EAN-8 and UPC-A
            val isProductBarcode = format == 32 || format == 64 || format == 512

            // Composables inside read typography and colors from this scheme.
            MaterialTheme(colorScheme = colorScheme) {
                // The empty bottomBar reserves no space. The padding passed to the content lambda
                // covers only the top bar.
                Scaffold(
                    topBar = {
                        TopAppBar(
                            title = { },
                            navigationIcon = {
                                IconButton(onClick = {
                                    InterstitialAdManager.showAd(this@DetailActivity) {
                                        finish()
                                    }
                                }) {
                                    Icon(
                                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                        contentDescription = "Back"
                                    )
                                }
                            },
                            colors = TopAppBarDefaults.topAppBarColors(
                                containerColor = MidnightBlack,
                                titleContentColor = OffWhite,
                                navigationIconContentColor = OffWhite
                            )
                        )
                    },
                    bottomBar = { },
                    containerColor = MidnightBlack
                ) { padding ->
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(padding)
                            .padding(16.dp)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Header: Format Badge
                        Text(
                            text = getBarcodeFormatName(format),
                            style = MaterialTheme.typography.labelLarge,
                            color = MutedGray,
                            modifier = Modifier.padding(start = 4.dp, bottom = 4.dp)
                        )

                        // Content Card
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(20.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = CardSurface
                            ),
                            border = BorderStroke(1.2.dp, Color.White.copy(alpha = 0.12f))
                        ) {
                            // Lets the user select and copy part of the text, not only the whole
                            // string through the copy button.
                            SelectionContainer {
                                // Shows the untrimmed content, so leading or trailing whitespace
                                // from the scan is visible here.
                                Text(
                                    text = content,
                                    style = MaterialTheme.typography.bodyLarge.copy(
                                        fontSize = 26.sp,
                                        color = OffWhite,
                                        letterSpacing = (-0.5).sp
                                    ),
                                    modifier = Modifier.padding(24.dp)
                                )
                            }
                        }

                        // Drawn independently of the smart-action chain below, so a product code
                        // can show both search buttons and, for example, the call button if its
                        // digits qualify.
                        if (isProductBarcode) {
                            // Read during composition from the default locale. Only a "ko"
                            // language code adds the first search button.
                            val language = Locale.getDefault().language
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                horizontalAlignment = Alignment.Start
                            ) {
                                // Every search button opens a web URL through ACTION_VIEW, using
                                // the trimmed content as its query.
                                if (language == "ko") {
                                    SmartActionButton(
                                        stringResource(R.string.action_search_naver),
                                        Icons.Default.OpenInBrowser
                                    ) {
                                        val url = "https://search.shopping.naver.com/search/all?query=${trimmedContent}"
                                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                    }
                                }
                                SmartActionButton(
                                    stringResource(R.string.action_search_amazon),
                                    Icons.Default.OpenInBrowser
                                ) {
                                    val url = "https://www.amazon.com/s?k=${trimmedContent}"
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                }
                                SmartActionButton(
                                    stringResource(R.string.action_search_ebay),
                                    Icons.Default.OpenInBrowser
                                ) {
                                    val url = "https://www.ebay.com/sch/i.html?_nkw=${trimmedContent}"
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                }
                                SmartActionButton(
                                    stringResource(R.string.action_search_google),
                                    Icons.Default.OpenInBrowser
                                ) {
                                    val url = "https://www.google.com/search?q=${trimmedContent}"
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                }
                            }
                        }

                        // Only the first true condition in this chain renders a button. Wi-Fi is
                        // tested first, then URL, email, contact and phone, so a mailto or MECARD
                        // payload never reaches the phone check.
                        if (isWifi) {
                            SmartActionButton(stringResource(R.string.action_wifi), Icons.Default.Wifi) {
                                // The password is copied before the Wi-Fi settings screen opens,
                                // and the toast tells the user about it, since the settings screen
                                // receives no password.
                                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                val clip = ClipData.newPlainText("Wifi Password", wifiPassword)
                                clipboard.setPrimaryClip(clip)
                                Toast.makeText(context, context.getString(R.string.wifi_msg), Toast.LENGTH_LONG).show()
                                context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                            }
                        } else if (isUrl) {
                            val url = if (!trimmedContent.startsWith("http", ignoreCase = true)) "https://$trimmedContent" else trimmedContent
                            SmartActionButton(stringResource(R.string.action_web), Icons.Default.OpenInBrowser) {
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url).normalizeScheme()))
                            }
                        } else if (isEmail) {
                            SmartActionButton(stringResource(R.string.action_email), Icons.Default.Email) {
                                // The bare "mailto:" data limits the targets to email apps, and
                                // the recipient travels in EXTRA_EMAIL as a one-element array.
                                val intent = Intent(Intent.ACTION_SENDTO).apply {
                                    data = Uri.parse("mailto:") // Only email apps should handle this
                                    putExtra(Intent.EXTRA_EMAIL, arrayOf(emailTo))
                                    if (emailSubject.isNotEmpty()) putExtra(Intent.EXTRA_SUBJECT, emailSubject)
                                    if (emailBody.isNotEmpty()) putExtra(Intent.EXTRA_TEXT, emailBody)
                                }
                                // Starting the activity can fail, for instance when no app handles
                                // SENDTO; that failure is caught here and shown as a short toast.
                                try {
                                    context.startActivity(intent)
                                } catch (e: Exception) {
                                    Toast.makeText(context, context.getString(R.string.save_error), Toast.LENGTH_SHORT).show()
                                }
                            }
                        } else if (isVCard || isMeCard) {
                            // Every field is put even when empty. The scanned URL has no dedicated
                            // extra, so it is appended to the notes after a fixed line.
                            SmartActionButton(stringResource(R.string.action_contact), Icons.Default.PersonAdd) {
                                val intent = Intent(Intent.ACTION_INSERT).apply {
                                    type = ContactsContract.RawContacts.CONTENT_TYPE
                                    putExtra(ContactsContract.Intents.Insert.NAME, contactName)
                                    putExtra(ContactsContract.Intents.Insert.PHONE, contactPhone)
                                    putExtra(ContactsContract.Intents.Insert.EMAIL, contactEmail)
                                    putExtra(ContactsContract.Intents.Insert.POSTAL, contactAddress)
                                    putExtra(ContactsContract.Intents.Insert.NOTES, "Scanned via Smart QR Scanner\n$contactUrl")
                                }
                                context.startActivity(intent)
                            }
                        } else if (isLikelyPhone) {
                            SmartActionButton(stringResource(R.string.action_call), Icons.Default.Call) {
                                // The case-sensitive check still yields a valid URI. "TEL:123"
                                // fails it and becomes "tel:" plus phoneContent "123", while
                                // "555-0100" becomes "tel:555-0100".
                                val uri = if (!trimmedContent.startsWith("tel:")) "tel:$phoneContent" else trimmedContent
                                context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(uri)))
                            }
                        }

                        // The bitmap is regenerated from the untrimmed content and the format on
                        // every tap; a null result does nothing and shows no message.
                        OutlinedButton(
                            onClick = {
                                val bitmap = generateBarcodeImage(content, format)
                                if (bitmap != null) {
                                    saveImageToGallery(context, bitmap, format)
                                }
                            },
                            shape = RoundedCornerShape(16.dp),
                            contentPadding = PaddingValues(16.dp),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("Save Image")
                        }

                        // Copies the untrimmed content, unlike the Wi-Fi button, which copies only
                        // the parsed password.
                        OutlinedButton(
                            onClick = {
                                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                clipboard.setPrimaryClip(ClipData.newPlainText("Scan", content))
                                Toast.makeText(context, context.getString(R.string.msg_copied), Toast.LENGTH_SHORT).show()
                            },
                            shape = RoundedCornerShape(16.dp),
                            contentPadding = PaddingValues(16.dp),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("Copy Text")
                        }

                        // Wrapping the intent in a chooser asks the user for a target each time
                        // instead of using a remembered default.
                        OutlinedButton(
                            onClick = {
                                val intent = Intent(Intent.ACTION_SEND).apply {
                                    type = "text/plain"
                                    putExtra(Intent.EXTRA_TEXT, content)
                                }
                                context.startActivity(Intent.createChooser(intent, context.getString(R.string.btn_share_text)))
                            },
                            shape = RoundedCornerShape(16.dp),
                            contentPadding = PaddingValues(16.dp),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("Share Text")
                        }

                        // Like Save Image, it renders a fresh bitmap on each tap and does nothing
                        // if rendering returns null.
                        OutlinedButton(
                            onClick = {
                                val bitmap = generateBarcodeImage(content, format)
                                if (bitmap != null) {
                                    shareQRImage(context, bitmap)
                                }
                            },
                            shape = RoundedCornerShape(16.dp),
                            contentPadding = PaddingValues(16.dp),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("Share Image")
                        }
                    }
                }
            }
        }
    }
}
