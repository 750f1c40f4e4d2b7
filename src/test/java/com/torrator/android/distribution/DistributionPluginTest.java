/*
 * Tests a Gradle plugin that clones or pulls a git checkout under the home's .gitmaven folder and
 * registers it as the first Maven repository of the root project and a subproject. Class setup
 * points user.home at a temporary folder, creates a local remote repository, and writes a
 * .gitconfig url rewrite so the github address in insteadOf resolves to that local remote. Each
 * test deletes the checkouts first, then applies the plugin, sometimes committing to the remote in
 * between to tell whether a pull happened. The last test drives GitWrapper directly for branch
 * checkout and its handle guards.
 */
package com.torrator.android.distribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import com.torrator.android.distribution.eu.GitWrapper;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.util.FileUtils;
import org.gradle.api.Project;
import org.gradle.api.artifacts.repositories.MavenArtifactRepository;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** One class: the git library reads the home's .gitconfig once per JVM, so all tests share one temporary home. */
public class DistributionPluginTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static String realHome;
    private static File home;
    private static Git remote;

    @BeforeClass
    public static void makeHomeAndRemote() throws Exception {
        realHome = System.getProperty("user.home");
        home = tmp.newFolder("user home"); // a space, as Windows homes often have
        // Set before the remote is created or any plugin is applied, so the .gitconfig written
        // below is the one the git library reads.
        System.setProperty("user.home", home.getPath());
        remote = Git.init().setDirectory(tmp.newFolder("remote")).call();
        commit("repo.txt");
        // The remote needs a commit before any clone, so repo.txt exists in every fresh checkout.
        Files.write(new File(home, ".gitconfig").toPath(), ("[url \"" + remote.getRepository().getWorkTree()
                + "\"]\n\tinsteadOf = git@github.com:example-vendor/example-repo.git\n").getBytes());
    }

    @AfterClass
    public static void restoreHome() {
        // Puts the JVM property back so later test classes see the real home.
        System.setProperty("user.home", realHome);
    }

    @Before
    public void removeCheckouts() throws Exception {
        // SKIP_MISSING lets this run before the first clone, when .gitmaven does not exist yet.
        FileUtils.delete(new File(home, ".gitmaven"), FileUtils.RECURSIVE | FileUtils.SKIP_MISSING);
    }

    private static void commit(String name) throws Exception {
        Files.write(new File(remote.getRepository().getWorkTree(), name).toPath(), name.getBytes());
        remote.add().addFilepattern(name).call();
        remote.commit().setMessage(name).call();
    }

    private static File checkout(String name) {
        return new File(home, ".gitmaven/" + name);
    }

    private Project apply(String id, boolean offline) throws Exception {
        // A fresh project folder per call, so two applies in one test never share Gradle state.
        Project root = ProjectBuilder.builder().withProjectDir(tmp.newFolder()).build();
        Project sub = ProjectBuilder.builder().withName("sub").withParent(root).build();
        if (offline) {
            // The offline flag is set only on the root, before the plugin is applied.
            root.getExtensions().getExtraProperties().set("offline", true);
        }
        root.getPluginManager().apply(id);
        for (Project p : new Project[] {root, sub}) {
            // Index 0 checks that the checkout is the first repository, in both root and sub.
            MavenArtifactRepository repo = (MavenArtifactRepository) p.getRepositories().get(0);
            // Ids ending in .eu map to dyscan-android-eu, all others to dyscan-android.
            assertEquals(checkout(id.endsWith(".eu") ? "dyscan-android-eu" : "dyscan-android"), new File(repo.getUrl()));
        }
        return root;
    }

    @Test
    public void clonesWhenAbsentAndAddsRepositoryToEveryProject() throws Exception {
        apply("com.torrator.android.distribution", false);
        assertTrue(new File(checkout("dyscan-android"), "repo.txt").isFile());
    }

    @Test
    public void opensAndPullsExistingCheckout() throws Exception {
        apply("com.torrator.android.distribution", false);
        // Committed after the first clone, so pulled.txt appears locally only if the second apply
        // pulls.
        commit("pulled.txt");
        apply("com.torrator.android.distribution", false);
        assertTrue(new File(checkout("dyscan-android"), "pulled.txt").isFile());
    }

    @Test
    public void offlineOpensWithoutPullingAndFailsWithoutCheckout() throws Exception {
        apply("com.torrator.android.distribution", false);
        commit("offline.txt");
        apply("com.torrator.android.distribution", true);
        assertFalse(new File(checkout("dyscan-android"), "offline.txt").exists());

        removeCheckouts();
        // With no checkout, an offline apply must fail rather than clone.
        assertThrows(Exception.class, () -> apply("com.torrator.android.distribution", true));
        assertFalse(checkout("dyscan-android").exists());
    }

    @Test
    public void euClonesIntoItsOwnFolder() throws Exception {
        apply("com.torrator.android.distribution.eu", false);
        assertTrue(new File(checkout("dyscan-android-eu"), "repo.txt").isFile());
        assertFalse(checkout("dyscan-android").exists());
    }

    @Test
    public void gitWrapperChecksOutBranchAndGuardsItsHandle() throws Exception {
        File dir = remote.getRepository().getWorkTree();
        // The branch is made and committed on the remote, then master is restored so other.txt is
        // absent from master's worktree.
        remote.checkout().setCreateBranch(true).setName("other").call();
        commit("other.txt");
        remote.checkout().setName("master").call();

        GitWrapper opened = new GitWrapper();
        opened.open(dir.getPath());
        opened.checkout("other");
        assertTrue(new File(dir, "other.txt").isFile());
        // An already open wrapper rejects a second open or clone.
        assertThrows(IllegalStateException.class, () -> opened.open(dir.getPath()));
        assertThrows(IllegalStateException.class, () -> opened.clone(tmp.newFolder().getPath(), dir.getPath()));
        // Returns the shared remote to master, since the other tests commit there.
        opened.checkout("master");
        opened.close();

        GitWrapper empty = new GitWrapper();
        // A wrapper never opened rejects pull, checkout and close.
        assertThrows(IllegalStateException.class, empty::pull);
        assertThrows(IllegalStateException.class, () -> empty.checkout("other"));
        assertThrows(IllegalStateException.class, empty::close);
    }
}
