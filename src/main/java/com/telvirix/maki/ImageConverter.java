/*
 * Converts a list of image files into grayscale JPEG pages at a requested size, optionally packing
 * them into a .cbz archive. convert reads each image and may trim light rows and columns through
 * cropBorder, which relies on toBgr and lighter. It then rotates wider-than-tall images, scales
 * them and writes them into a MaKiBuk folder, logging to the supplied viewer and updating its
 * progress bar. Afterwards it may zip the results with createCbz, delete the loose JPEGs and open
 * the folder. createCbz reads the outputDir field, so it only works after convert has set it.
 */
package com.telvirix.maki;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class ImageConverter {
	
	/**
	 * Set by convert for each run; createCbz builds the archive path from it.
	 */
	private File outputDir;
		
	/**
	 * imagesList must hold File objects and be non-empty, since element 0 picks the output folder.
	 * width and height must both be positive, or nothing is converted. The beep at the end sounds
	 * either way.
	 */
	public final void convert(ArrayList imagesList, int width, int height, viewer view) throws IOException {
		
		File file = null;
		File dir;
		String path[] = new String[imagesList.size()];
		boolean error = false;
			
		// In load mode 0 the images sit one folder deeper, so the grandparent of the first image
		// becomes the base. Otherwise the base is its parent.
		if (view.loadMode == 0) {
			dir = new File(new File(((File) imagesList.get(0)).getParent()).getParent());
		} else {
			dir = new File(((File) imagesList.get(0)).getParent());
		}
		
		outputDir = new File(dir+File.separator+"MaKiBuk");
		outputDir.mkdir();
		
		// Records each written file so the loose JPEGs can be deleted after zipping.
		ArrayList<File> all = new ArrayList<File>();
	
		if ((width > 0) && (height > 0)) {		
			view.logArea.append("\n-----START CONVERSIONS-----\n\n");
			view.logArea.setCaretPosition(view.logArea.getDocument().getLength());
				
			for (int i = 0; i < imagesList.size(); i++) {
					
				try  {
					BufferedImage source = ImageIO.read((File) imagesList.get(i));
					if (source == null) {
						throw new IOException("Unable to read image");
					}
					BufferedImage cropp = source;
												
					view.logArea.append("~" + ((File) imagesList.get(i)).getPath());
					
					//Remove white spaces
					if (view.removeWhiteBox.isSelected()) {
						// Higher slider steps pick a lighter limit color, so only paler margins
						// are removed. A slider value outside 1 to 6 leaves the image uncropped.
						switch (view.thresholdSlider.getValue()) {
							case 1:
								try {
									cropp = cropBorder(source, new Color(178, 178, 178).getRGB());
								} catch (NullPointerException e) {
									view.logArea.append("\n-----ERROR-----\n"+e.getMessage());
									view.logArea.setCaretPosition(view.logArea.getDocument().getLength());
								}
								break;
							
							case 2:
								try {
									cropp = cropBorder(source, new Color(210, 210, 210).getRGB());
								} catch (NullPointerException e) {
									view.logArea.append("\n-----ERROR-----\n"+e.getMessage());
									view.logArea.setCaretPosition(view.logArea.getDocument().getLength());
								}
								break;
							
							case 3:
								try {
									cropp = cropBorder(source, new Color(228, 229, 224).getRGB());
								} catch (NullPointerException e) {
									view.logArea.append("\n-----ERROR-----\n"+e.getMessage());
									view.logArea.setCaretPosition(view.logArea.getDocument().getLength());
								}
								break;
							
							case 4:
								try {
									cropp = cropBorder(source, new Color(239, 239, 239).getRGB());
								} catch (NullPointerException e) {
									view.logArea.append("\n-----ERROR-----\n"+e.getMessage());
									view.logArea.setCaretPosition(view.logArea.getDocument().getLength());
								}
								break;
							
							case 5:
								try {
									cropp = cropBorder(source, new Color(247, 247, 247).getRGB());
								} catch (NullPointerException e) {
									view.logArea.append("\n-----ERROR-----\n"+e.getMessage());
									view.logArea.setCaretPosition(view.logArea.getDocument().getLength());
								}
								break;
							
							case 6:
								try {
									cropp = cropBorder(source, Color.white.getRGB());
								} catch (NullPointerException e) {
									view.logArea.append("\n-----ERROR-----\n"+e.getMessage());
									view.logArea.setCaretPosition(view.logArea.getDocument().getLength());
								}
								break;
						}
						
						// cropBorder returns null when every row counts as light or the color
						// conversion fails. The uncropped source is then used.
						if (cropp == null) {
							view.logArea.append("\n-----ERROR-----\nUnable to remove white spaces");
							view.logArea.setCaretPosition(view.logArea.getDocument().getLength());
							cropp = source;
						}
					}
					
					//Rotate
					if (cropp.getWidth() > cropp.getHeight()) {
						BufferedImage rotated = new BufferedImage(cropp.getHeight(),cropp.getWidth(), BufferedImage.TYPE_BYTE_GRAY);
						AffineTransform at = new AffineTransform();
						at.translate(cropp.getHeight()/2,cropp.getWidth()/2);
						at.rotate(Math.toRadians(-90));
						at.translate(-cropp.getWidth()/2,-cropp.getHeight()/2);
						Graphics2D gr = rotated.createGraphics();
						gr.drawImage(cropp, at, null);
						cropp = rotated;
					}
					
					Image image;
									
					if (view.keepAspectBox.isSelected()) {						
						// The height follows the width to keep proportions. For example, a
						// 1200x1800 page scaled to width 600 gets height 1800*600/1200 = 900, and
						// the height argument is ignored.
						image = cropp.getScaledInstance(width, ((cropp.getHeight()*width)/cropp.getWidth()), Image.SCALE_SMOOTH);
					} else {
						image = cropp.getScaledInstance(width,height, Image.SCALE_SMOOTH);
					}
					
					BufferedImage destination = new BufferedImage(image.getWidth(null),image.getHeight(null), BufferedImage.TYPE_BYTE_GRAY);
					Graphics2D graphics2D = destination.createGraphics();
					graphics2D.drawImage(image, null, null);
					
					// The output keeps the source file name. In load mode 0 the source folder's
					// name is prefixed, so pages from different folders with the same name do not
					// overwrite each other.
					file = new File(outputDir.getPath()+File.separator+(view.loadMode == 0 ? ((File) imagesList.get(i)).getParentFile().getName()+"_" : "")+((File) imagesList.get(i)).getName());
					path[i] = file.getPath();
					all.add(file);
					
					if (ImageIO.write(destination, "jpg", file)) {
						view.logArea.append(" --> DONE\n");
					} else {
						view.logArea.append(" --> ERROR\n");
					}
					
					view.logArea.setCaretPosition(view.logArea.getDocument().getLength());
					// Integer percent done; for example, image 3 of 12 gives 100*3/12 = 25.
					view.progressBar.setValue(100*(i+1)/imagesList.size());						
					view.progressBar.repaint();		
				} catch (IOException e) {
					view.logArea.append("\n-----ERROR-----\n"+e.getMessage()+":\n"+((File) imagesList.get(i)).getPath()+"\n");
					view.logArea.setCaretPosition(view.logArea.getDocument().getLength());
					view.progressBar.setValue(100);
					i = imagesList.size();
					error = true;
				}
			}
			
			//Create ZIP file
			if (view.cbzBox.isSelected() && !error) {
				view.logArea.append("~Creating .cbz\n");
				view.logArea.setCaretPosition(view.logArea.getDocument().getLength());
				// If the archive cannot be written, error stays true, so the JPEGs are kept and
				// the folder is not opened.
				error = !createCbz(path, view);
			}
			
			//Delete images
			if (!view.imgBox.isSelected() && !error){
				// Indexes all by the input count. This matches because all has one entry per image
				// when no error occurred.
				for (int i = 0; i < imagesList.size(); i++) {
					all.get(i).delete();
				}
			}
			
			//Open output directory
			if ((outputDir.isDirectory()) && !error) {
				Desktop.getDesktop().open(outputDir); 
			}
		} else {
			view.logArea.append("ERROR - Check widht and heigh!\n");
			view.logArea.setCaretPosition(view.logArea.getDocument().getLength());
		}
						
		Toolkit.getDefaultToolkit().beep();
	}
    
    //Make cbz
    private boolean createCbz(String[] path, viewer view) {
    	    	
    	// path[0] lies in outputDir, so this is the folder holding MaKiBuk; its name becomes the
    	// default archive name.
    	File parent = new File(new File(path[0]).getParent()).getParentFile();
    	
    	byte[] buffer = new byte[1024];
    	view.progressBar.setValue(0);
		view.progressBar.repaint();	
    	try  {
    		String output;
    		if (view.renameCbzBox.isSelected()) {
    			output = outputDir.toString()+File.separator+view.cbzNameField.getText()+".cbz";
    		} else {
    			output = outputDir.toString()+File.separator+parent.getName()+".cbz"; 
    		}
    		 		
    		ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(output));
    		
    		FileInputStream fileInput = null;
	    	// Each entry is stored under its bare file name, so the archive is flat. Files are
	    	// copied in 1024-byte chunks.
	    	for (int i = 0; i < path.length; i++) {
		    	fileInput = new FileInputStream(path[i]);
		    	zipOut.putNextEntry(new ZipEntry((new File(path[i])).getName()));

		    	int read;
		    	while ((read = fileInput.read(buffer)) > 0) {
		    	 	zipOut.write(buffer, 0, read);
		    	}
		    	zipOut.closeEntry();
		    	fileInput.close();
		    	view.progressBar.setValue(100*(i+1)/path.length);
				view.progressBar.repaint();			
	    	}
	    	
    		zipOut.close();
    		
    		view.logArea.append("~"+output+" --> DONE\n");
    		view.logArea.setCaretPosition(view.logArea.getDocument().getLength());
    	} catch (IOException e) {
    		view.logArea.append("\n-----ERROR-----\n"+e.getMessage()+"\n");
    		view.logArea.setCaretPosition(view.logArea.getDocument().getLength());
    		return false;
		}
    	return true;
    	 		
    }

    //Remove white spaces
    private static BufferedImage cropBorder(BufferedImage original, int limit) {        
    
    	int[][] pixels;
    	byte[] pixels2;    	
    	int row = 0;
    	int c = 0;   	
    	// Starts each row and column as blank (1). Any pixel that is not light ANDs the flag to 0.
    	int blankRow = 1;
    	int blankColumn = 1;
    	
    	BufferedImage image;

    	// Working on a 3-byte BGR copy fixes the byte layout that the unpacking loop below reads.
    	if ((image = toBgr (original)) != null) {
    	    

        	DataBufferByte buffer = (DataBufferByte) image.getRaster().getDataBuffer();
        	pixels2 = buffer.getData();
        	   		   		   		    	
        	int width  = image.getWidth();
        	int height = image.getHeight();
        	boolean hasAlphaChannel = (image.getAlphaRaster() != null);
        	    	
        	pixels = new int[height][width];
    	
        	//Convert byte to int, dropping rows that are lighter than the limit
        	if (hasAlphaChannel) {
                final int pixelLength = 4;
                for (int pixel = 0, col = 0; pixel < pixels2.length; pixel += pixelLength) {
                    int argb = 0;
                    argb += ((int) pixels2[pixel] & 0xff) << 24; // alpha
                    argb += (int) pixels2[pixel + 1] & 0xff; // blue
                    argb += ((int) pixels2[pixel + 2] & 0xff) << 8; // green
                    argb += ((int) pixels2[pixel + 3] & 0xff) << 16; // red
                    pixels[row][col] = argb;
                    col++;
                	//Row stays blank while every pixel is above the limit
                	if (argb > limit) {
                		blankRow=blankRow&1;
                	} else {
                		blankRow=blankRow&0;
                	}   	                	
                    if (col == width) {
                        col = 0;
                        row++;
                        if (blankRow==1) {
                            row--;
                        }
                        blankRow=1;
                    }
                }
            }
        	else {
        		final int pixelLength = 3;
	        	// Every three bytes form one pixel stored as blue, green, red. Each is rebuilt as
	        	// an opaque ARGB int.
	        	for (int pixel = 0, col = 0; pixel < pixels2.length; pixel += pixelLength) {
	            	int argb = 0xff000000; // 255 alpha
	                argb += ((int) pixels2[pixel] & 0xff); // blue
	                argb += (((int) pixels2[pixel + 1] & 0xff) << 8); // green
	                argb += (((int) pixels2[pixel + 2] & 0xff) << 16); // red
	            	pixels[row][col] = argb;                
	                col++;
	             	//Row stays blank while every pixel is at or above the limit
	            	if (lighter(argb, limit)) {
	            		blankRow=blankRow&1;
	            	} else {
	            		blankRow=blankRow&0;
	            	}
	                if (col == width) {
	                    col = 0;
	                    // A finished blank row is undone by stepping row back, so the next row
	                    // overwrites it. For example, in a three-row image whose middle row is all
	                    // light, the rows kept are 0 and 2, giving h = 2.
	                    row++;
	                	if (blankRow==1) {
	                        row--;
	                    }
	                	blankRow=1;
	                }
	            } 
        	}
        	
        	int h = row;
        	if (h == 0) {
        		return null;
        	}
		
        	//Drop columns that are lighter than the limit
        	int[][] cropped = new int[h][image.getWidth()];
    	    
    		// c is the next free output column. A source column is always copied into slot c, but
    		// c only advances if some pixel in it is not light, so a blank column is overwritten
    		// by the next one.
    		for (int x = 0; x < image.getWidth(); ++x) {
    	    	for (int y = 0; y < h; ++y) {
    	    		cropped[y][c] = pixels[y][x];
    	    		if (lighter(pixels[y][x], limit)) {
    	    			blankColumn=blankColumn&1;
    	    		} else {
    	    			blankColumn=blankColumn&0;
    	    		}
    	    	}  
    	    	++c;
    	    	
    	    	if (blankColumn==1) {
                    c--;
                }
            	blankColumn=1;  
    	    }

    		//Build the cropped image
    		BufferedImage newImage = new BufferedImage(c, h, image.getType());    
    	  
    		for (int y = 0; y < h; y++) {
    			for (int x = 0; x < c; x++) {
    				newImage.setRGB(x, y, cropped[y][x]);
    			}
    	    }
    		
    	    return newImage;
    	} 
    	return null;
    }

    //Lighter than the limit in red, green and blue
    private static boolean lighter(int argb, int limit) {
    	// Each of red, green and blue must reach the matching limit channel. For example, against
    	// a limit of (210,210,210), a pixel of (215,220,209) is not light because its blue 209 is
    	// below 210.
    	return ((argb >> 16) & 0xff) >= ((limit >> 16) & 0xff) && ((argb >> 8) & 0xff) >= ((limit >> 8) & 0xff) && (argb & 0xff) >= (limit & 0xff);
    }

    private static BufferedImage toBgr(BufferedImage original) {
        try {
			int width = original.getWidth();
			int height = original.getHeight();
			// ColorConvertOp redraws the original in 3-byte BGR. Any exception during this yields
			// null, which cropBorder passes on as null.
			BufferedImage originalPlusBgr = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
			new ColorConvertOp(null).filter(original, originalPlusBgr);
			return originalPlusBgr;
		} catch (Exception e) {

		}
		return null;
    }
}
