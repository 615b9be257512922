package pcloud.a.i.a;

import org.apache.commons.fileupload.disk.DiskFileItemFactory;

/**
 * Item factory of the transfer receiver; its repository is the program's temp folder.
 */
public class TempFileItemFactory extends DiskFileItemFactory
{
}
