// Stand-in for the support library's AppCompatActivity under its obfuscated name; thin over the real class.
package android.support.v7.app;

public class c extends AppCompatActivity {
}
