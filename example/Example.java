/*
 * Runs the library end to end the way an app would and prints each result. It serves a face image
 * from a temporary folder through a local CloudServer, prepares storage with ASWear.init, then
 * saves and reloads the shared user. It writes a raw data file, feeds belt packets to the breath
 * module and a series of values to the sleep module, and works out distance and calories. Last it
 * posts a login message and waits for the face image. The shared ASCloud.userInfo ties the steps
 * together, and the server must stay up until the image has arrived.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.teltetec.ascloud.ASCloud;
import com.teltetec.ascloud.CloudMsg;
import com.teltetec.ascloud.FileCallback;
import com.teltetec.ascloud.UserInfo;
import com.teltetec.aswear.ASWear;
import com.teltetec.aswear.ProcessModule;
import com.teltetec.aswear.RawDataFile;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CloudServer;

/**
 * Plays the app's part: run with mvn -q test -Dtest=Example. The cloud is stubs/CloudServer on
 * 127.0.0.1, serving the face image from a folder made here.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        File served = Files.createTempDirectory("cloud").toFile();
        Files.write(new File(served, "face.png").toPath(), "face image".getBytes());
        // Port 0 lets the server pick a free port, and url() reports it, so every URL below is
        // built from server.url().
        CloudServer server = new CloudServer(served, 0);

        ASWear.init(RuntimeEnvironment.getApplication());
        System.out.println("store folder: " + ASWear.AppSoreDir);

        // This is the shared static user, not a new one. Its ID, name and birthday are what the
        // raw file header picks up below, and its FaceUrl is what getFaceImg reads.
        UserInfo user = ASCloud.userInfo;
        user.Account = "13800000000";
        user.ID = 7;
        // The stored password is the encryptPasswd digest of the word, and that digest is what the
        // login message below carries.
        user.Password = UserInfo.encryptPasswd("secret");
        user.UserName = "Lin";
        user.Birthday = "1988-06-15";
        user.Gender = "M";
        user.High = 175;
        user.Weight = 68;
        user.FaceUrl = server.url() + "face.png";
        user.save();
        UserInfo loaded = new UserInfo();
        loaded.load();
        System.out.println("loaded user: " + loaded.Account + " id " + loaded.ID + " " + loaded.UserName + " "
                + loaded.Gender + " born " + loaded.getBirthYear() + " " + loaded.High + " cm " + loaded.Weight + " kg");

        RawDataFile raw = new RawDataFile("night1");
        raw.create();
        raw.putHeader("DeviceID", "AB12CDE12345678901");
        // Each line is the index, a comma, then 512 plus 40 times the sine of the index; for
        // example, index 0 gives 0,512.0.
        for (int i = 0; i < 5; i++) raw.putContent(i + "," + (512 + 40 * Math.sin(i)) + "\n");
        raw.save();
        // save writes the file under the RAW folder with a .data suffix, and readHeader parses
        // that file back.
        System.out.println("raw header: " + RawDataFile.readHeader(new File(ASWear.AppSoreDir + "/RAW", "night1.data")));

        ProcessModule.SmartBelt_TMdlInitInfo info = new ProcessModule.SmartBelt_TMdlInitInfo();
        info.iBufferSize = ProcessModule.MMAXDATABUFFERLEN;
        ProcessModule.BreathModule breath = new ProcessModule.BreathModule(info);
        ProcessModule.SmartBelt_Data packet = new ProcessModule.SmartBelt_Data();
        ProcessModule.SmartBelt_TSBreathWaveData wave = new ProcessModule.SmartBelt_TSBreathWaveData();
        packet.iSmoothOrder = 3;
        for (int p = 0; p < 4; p++) {
            packet.SPktTime.setDate(new Date(1700000000000L + p * 1000L));
            packet.daFbrSnsrData = new double[ProcessModule.MMAXSENSORDATANUM];
            for (int i = 0; i < packet.daFbrSnsrData.length; i++)
                packet.daFbrSnsrData[i] = 512 + 40 * Math.sin((p * 10 + i) * Math.PI / 5);
            breath.push(packet, wave);
        }
        ProcessModule.SmartBelt_TSBreathStats stats = new ProcessModule.SmartBelt_TSBreathStats();
        breath.poll(stats);
        breath.exit();
        System.out.println("breath: " + stats.lTotalBrthCnt + " breaths, last amplitude " + stats.dAmplitude
                + ", from " + stats.SStartTime.getDate() + " to " + stats.SEndTime.getDate());

        ProcessModule.SleepModule sleep = new ProcessModule.SleepModule();
        // The first 20 values are 1, then odd indexes give 1.3 and even ones 1.0; for example,
        // i=21 gives 1.3.
        for (int i = 0; i < 40; i++) sleep.push(0, 0, i < 20 ? 1 : 1 + (i % 2) * 0.3);
        ProcessModule.SleepAnalyzerOut out = new ProcessModule.SleepAnalyzerOut();
        sleep.poll(22, out);
        sleep.exit();
        System.out.println("sleep graph: " + Arrays.toString(out.dSleepGraph) + " score " + out.iSleepQualityScore);

        double km = ProcessModule.CalculateDistance(8000, loaded.High, ProcessModule.WALK_FACTOR);
        System.out.println("8000 steps: " + km + " km, "
                + ProcessModule.CalculateCalories(km, loaded.Weight, ProcessModule.CALORIE_FACOTOR) + " kcal");

        // The local server echoes any POST body, so the reply carries the same Account and
        // Password fields.
        CloudMsg msg = new CloudMsg(server.url() + "user/login");
        msg.put("Account", loaded.Account);
        msg.put("Password", loaded.Password);
        System.out.println("cloud reply: " + ASCloud.request(msg));

        // A one-element array lets the anonymous callback store the file; it stays null on error.
        final File[] face = new File[1];
        user.getFaceImg(new FileCallback() {
            public void success(File file) {
                face[0] = file;
            }

            public void error() {
            }
        });
        // Waits up to 500 rounds of 10 ms, idling the main looper each round so callbacks posted
        // there can run; face[0] prints as null if nothing succeeded in time.
        for (int i = 0; i < 500 && face[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("face image: " + face[0]);
        server.stop();
    }
}
