package com.calvetro.ui.ftpexplorer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class FTPExplorer2Test {

	@Rule
	public ExplorerFixture fixture = new ExplorerFixture();

	@Test
	public void listsTheLoginFolderWithFoldersFirstInNaturalOrder() throws Exception {
		new File(fixture.home, "file10.txt").createNewFile();
		new File(fixture.home, "file2.txt").createNewFile();
		new File(fixture.home, "zeta").mkdir();
		fixture.open();
		assertEquals(List.of("..", "zeta", "file2.txt", "file10.txt"), fixture.rows());
	}
}
